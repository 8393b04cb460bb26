package wst.ide;

/**
 * Toolchain gateway for Keil uVision 5 project files, which are handled the
 * same way as uVision 4 project files.
 */
public class ToolchainGateway_uVision5 extends ToolchainGateway_uVision4 {
}
