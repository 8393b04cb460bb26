package wst;

 /**
  * Catches program exceptions.
  */
public class DeployerExceptionHandler implements Thread.UncaughtExceptionHandler {
    
    /**
     * Catches uncaught exceptions in program.
     * @param thread Application thread.
     * @param exception Thrown exception.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        // ThreadDeath signals a stopped thread, not an error, so it is not reported.
        if (exception instanceof ThreadDeath) return;
        // The trace reaches stderr before fatal runs.
        exception.printStackTrace(System.err);
        WSTDeployer.fatal("Fatal error occured in WSTDeployer." , exception, null);
    }
}
