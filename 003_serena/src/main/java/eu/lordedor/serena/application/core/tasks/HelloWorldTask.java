/*
 * Prints the current date and time to standard output on each run.
 */
package eu.lordedor.serena.application.core.tasks;

import java.util.Date;

public class HelloWorldTask implements Runnable {

	@Override
	public void run() 
	{
		System.out.println("sono le:" + new Date());

	}

}
