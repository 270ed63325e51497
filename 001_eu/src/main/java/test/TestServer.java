/*
 * Runs a bridge server under a fixed GUID that logs client connects, disconnects and incoming
 * messages. Stop is called only after a successful start. Errors other than a full queue end the
 * lifecycle.
 */
package test;

import eu.lordedor.sharedMemoryBridge.Error;
import eu.lordedor.sharedMemoryBridge.Server;

public class TestServer extends Server 
{
	TestServer()
	{
		setGUID( "{1E466D31-EB1A-4839-8C24-654F9C4C8657}" );
		
		// If start fails, the lifecycle and stop are both skipped.
		if ( start() )
		{
			System.out.println( "Server attivato" );
			runLifeCicle();
			stop();
			System.out.println( "Server disattivato" );
		}

        finalize();

	}


	protected void serverError( int errorCode, String errorMessage )
	{
		System.out.println( errorMessage );

		// Il codice 3 non interrompe il ciclo di vita
		if ( errorCode != Error.QUEUE_IS_FULL )
		{
			exitLifeCicle();
		}
	}
	
	
	protected void serverNotify( int notifyMessage, String ClientKey )
	{
		switch ( notifyMessage )
		{
			case Server.NOTIFY_CLIENT_CONNECTED:
			{
				System.out.println( "Il client " + ClientKey + " si \u00e8 connesso" );
				break;
			}
			case Server.NOTIFY_CLIENT_DISCONNECTED:
			{
				System.out.println( "Il client " + ClientKey + " si \u00e8 disconnesso" );
				break;
			}
		}
	}
	
	/**
	 * Prints the sender key and all three parameters without interpreting them.
	 */
	protected void serverReceivedMessage( String ClientKey, int param1, int param2, String param3 )
	{
		System.out.println( "Ricevuto messaggio da " + ClientKey );
		System.out.println( "param1=" + param1 + " param2=" + param2 );
		System.out.println( "param3=" + param3 );
	}


	/**
	 * Avvia il server di prova, che resta attivo fino alla chiusura del ciclo di vita.
	 */
	public static void main( String[] args )
	{
		new TestServer();
	}
}
