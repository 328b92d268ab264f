/*
 * A checked throwable that keeps its own cause. printStackTrace prints this trace and then, when a
 * cause is set, a separator line followed by the cause's trace.
 */
package app.pandora.mobile.error;

public class ChainedException extends Throwable {

    private Throwable cause;

    public ChainedException(String message) {

        this(message, null);
    }

    public ChainedException(String message, Throwable cause) {
        
        super(message);
        
        this.cause = cause;
    }
    
   public void printStackTrace() {
        
        super.printStackTrace();

        if(cause != null) {

           System.out.println("Parent Exception --");
           
           cause.printStackTrace();
        }
    }
}
