/*
 * Checks a connection by running a fixed fun through a prepared statement on a separate thread. An
 * XML reply within 40 seconds counts as proof that the connection works, and any timeout,
 * interruption or error makes the check report invalid.
 */
package it.zenviro.connection.util;

import com.sicosoftware.util.collections.Validator;

import it.zenviro.loocup.connector.Connection;
import it.zenviro.loocup.connector.PreparedStatement;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The Class ConnectionValidator.
 */
public class ConnectionValidator implements Validator<Connection> {
	
	/** The Constant DUMMY_FUN. */
	private static final String DUMMY_FUN = "F(;;)";

	/**
	 * Checks if the connection is valid.
	 *
	 * @param connection the connection
	 * @return true, if is valid
	 */
	@Override
	public boolean isValid(final Connection connection) {
		boolean valid = false;
		FutureTask<Boolean> theTask = null;
		
		try {
			theTask = new FutureTask<Boolean>(new Callable<Boolean>() { 

				   @Override
				   public Boolean call() {
					  

					    boolean validConnection = false;
            		    // An exception here is thrown out of call, reaches get as an
            		    // ExecutionException and yields false.
            		    PreparedStatement preparedStatement = connection.prepareStatement(DUMMY_FUN);
					    String result = null;					
					    try {
							result = preparedStatement.executeToXMLString();
							// A reply that arrives but does not start with the XML declaration
							// counts as invalid.
							validConnection = result.startsWith("<?xml");
					    } catch (Exception e) {
							e.printStackTrace();
					    }					   
            	   
					    return validConnection;
				   }
				});
			
				new Thread(theTask).start();
		
				// 40*1000 = 40000 ms. If no answer arrives in that time, valid stays false.
				valid =	 theTask.get(40*1000, TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
		    e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} 
	   
		return valid;
	}
}
