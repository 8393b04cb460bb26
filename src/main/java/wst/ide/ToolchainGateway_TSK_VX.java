package wst.ide;

/**
 * Toolchain gateway for TSK VX projects; uses ToolchainGateway_Eclipse unchanged.
 * @see wst.ide.ToolchainGateway_Eclipse
 */
public class ToolchainGateway_TSK_VX extends ToolchainGateway_Eclipse
{

}
