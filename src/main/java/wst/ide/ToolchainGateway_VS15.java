/*
 * Reuses ToolchainGateway_VS13's .vcxproj and .vcxproj.filters editing unchanged, adding no
 * members of its own.
 */
package wst.ide;

public class ToolchainGateway_VS15 extends ToolchainGateway_VS13 {

}
