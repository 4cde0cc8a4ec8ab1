package jldr;

public class Application 
{
	public static final String version = "2.4.2 del 30-01-2012";

	/** create the ladder environment frame */
	public static void main(String[] args) 
	{
		// The frame is not stored; main ends right after this call.
		new LadderEnvironmentFrame();
	}
	
}
