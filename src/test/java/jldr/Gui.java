package jldr;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Drives the program's windows and dialogs as a user would, from the test thread. */
public class Gui
{
	/** Starts the program as its main does, choosing the loopback interface if asked. */
	public static LadderEnvironmentFrame start() throws Exception
	{
		FutureTask<Void> main=new FutureTask<Void>(() -> { Application.main(new String[0]); return null; });
		Thread thread=new Thread(main);
		thread.start();
		while (!main.isDone())
		{
			JOptionPane chooser=find(JOptionPane.class,p -> p.getSelectionValues()!=null);
			// The chooser is shown off the Swing thread: answered before that thread waits in the
			// dialog's modal loop, the dialog would hide and the loop would never end.
			if (chooser!=null && thread.getState()==Thread.State.WAITING && Arrays.stream(thread.getStackTrace())
					.anyMatch(f -> f.getClassName().equals("java.awt.WaitDispatchSupport") && f.getMethodName().equals("enter")))
				onEdt(() -> { chooser.setInputValue(loopback(chooser)); chooser.setValue(JOptionPane.OK_OPTION); return null; });
			Thread.sleep(20);
		}
		main.get();
		return (LadderEnvironmentFrame)waitFor(() -> find(LadderEnvironmentFrame.class,f -> true));
	}

	/** The chooser's entry for 127.0.0.1. */
	public static Object loopback(JOptionPane chooser)
	{
		for (Object entry : chooser.getSelectionValues())
			if (entry.toString().endsWith(" - 127.0.0.1"))
				return entry;
		throw new AssertionError("no loopback entry");
	}

	/** A component of that type, in any showing window, that the test accepts. */
	public static <T extends Component> T find(Class<T> type, Predicate<T> test)
	{
		for (Window window : Window.getWindows())
			if (window.isShowing())
			{
				T found=find(window,type,test);
				if (found!=null)
					return found;
			}
		return null;
	}

	public static <T extends Component> T find(Component component, Class<T> type, Predicate<T> test)
	{
		if (type.isInstance(component) && test.test(type.cast(component)))
			return type.cast(component);
		Component[] children= component instanceof JMenu ? ((JMenu)component).getMenuComponents()
				: component instanceof Container ? ((Container)component).getComponents() : new Component[0];
		for (Component child : children)
		{
			T found=find(child,type,test);
			if (found!=null)
				return found;
		}
		return null;
	}

	public static <T> T waitFor(Callable<T> condition) throws Exception
	{
		for (int i=0; i<500; i++)
		{
			T value=onEdt(condition);
			if (value!=null && !Boolean.FALSE.equals(value))
				return value;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting");
	}

	public static <T> T onEdt(Callable<T> call) throws Exception
	{
		FutureTask<T> task=new FutureTask<T>(call);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	/** Presses a button or menu item later on the Swing thread, so a modal dialog it opens can be answered. */
	public static void click(javax.swing.AbstractButton button)
	{
		SwingUtilities.invokeLater(button::doClick);
	}

	/** Answers the next option pane with the given value. */
	public static void answer(Object value) throws Exception
	{
		JOptionPane pane=waitFor(() -> find(JOptionPane.class,p -> true));
		onEdt(() -> { pane.setValue(value); return null; });
	}

	/** Picks a file in the next file chooser. */
	public static void choose(File file) throws Exception
	{
		JFileChooser chooser=waitFor(() -> find(JFileChooser.class,c -> true));
		onEdt(() -> { chooser.setSelectedFile(file); chooser.approveSelection(); return null; });
	}

	public static void closeAll() throws Exception
	{
		onEdt(() -> { for (Frame frame : Frame.getFrames()) frame.dispose(); return null; });
	}
}
