package engine;

/**
 * Lazily created process-wide singleton. EvalByRecord reports recorder start and stop here; both
 * hooks are currently empty.
 */
public class RecorderState {

	/**
	 * The singleton instance.
	 */
    private static RecorderState instance;
	
	/**
	 * Private constructor to make a class be a singleton.
	 */
    private RecorderState ()
    {
     
    }
     
	/**
	 * Get the singleton instance.
	 * @return The singleton instance.
	 */
    public static RecorderState getInstance()
    {
       if(instance == null)
       {
           synchronized(RecorderState.class)
           {
           	if (instance == null)
           	{
           		instance = new RecorderState();
           	}
           }
       }
       return instance;
    }
    
    /**
     * Called only for a live, non-canceled record session.
     */
    void onRecordStart() {
    	
    }
    
    /**
     * May be called more than once for the same recording.
     */
    void onRecordStop() {
    	
    }
}
