// Stand-in for the host platform: a formula that cannot be run.
package kd.bos.formula.platform.engine;

public class RunFormulaException extends RuntimeException {
    public RunFormulaException(String message, Throwable cause) {
        super(message, cause);
    }
}
