/*
 * Drives a test session with a shared-memory bridge server: the constructor sets the client
 * identity, connects, runs the lifecycle and disconnects once it returns. On connection the client
 * sends a single info query. The reply to that query is printed and triggers a speech command.
 * Status-change messages report PLAY or STOP, and a STOP after speech was requested calls
 * exitLifeCicle. Errors also end the lifecycle.
 */
package test;

import eu.lordedor.sharedMemoryBridge.Client;

public class TestClient extends Client
{

	private static final int VP_QUERYINFO		= 14593025;
	private static final int VP_COMMAND			= 14593026;
	private static final int VP_STATUSCHANGE	= 14593027;
	private static final int VP_POSITIONCHANGE	= 14593028;

	private static final int VP_STATUS_STOP	 = 0;
	private static final int VP_STATUS_PLAY  = 1;
	
	private boolean connected = false;

    /**
     * Guards against sending the info query more than once if clientConnected is called
     * repeatedly.
     */
    private boolean querySent = false;

	/**
	 * Set just before the speech command, so a STOP status arriving earlier does not end the
	 * lifecycle.
	 */
	private boolean sayStarted = false;

	TestClient()
	{
		setClientName( "Prova Client Java" );
		setClientVersion( "0.1" );
		setGUID( "{69648F8A-2BB0-4A81-A299-54D69EA86484}" );
		setServerGUID( "{EE1BEF10-412F-11DE-8A39-0800200C9A66}" );

		System.out.println( "Connessione al VoicePanel" );

		// Identity and server GUID are set first, since connect follows immediately.
		connect();

		runLifeCicle();

		System.out.println( "Disconnessione" );
		disconnect();
        finalize();
	}

	protected void clientConnected() 
	{
		if ( !connected )
		{
			System.out.println( "Connesso!" );
			connected = true;
		}

        // The query is sent from the connection callback so that it goes out only after the link
        // is established.
        if ( !querySent )
        {
            System.out.println( "querySent = true" );
            querySent = true;

   			queryInfo();
        }
	}

	protected void clientDisconnected()
	{
		System.out.println( "Disconnesso!" );
	}
	
	protected void clientError( int errorCode, String errorMessage )
	{
		System.out.println( "ERRORE: " + errorMessage );

		exitLifeCicle();
	}
	

	protected void clientFeedbackMessage( String clientKey, int group, int param1, String param2 )
	{
		System.out.println( "Feedback " + clientKey + "," + group + "," + param1 + "," + param2 );
	}	


	protected void clientReceivedMessage( String clientKey, int messageId, int param1, String param2 )
	{
		switch ( messageId )
		{
			// Reply to queryInfo: param2 carries the returned text, which is printed before the
			// speech command is sent.
			case VP_QUERYINFO:
			{
                System.out.println( "Informazioni ricevute" );
                System.out.println( param2 );

				sayStarted = true;

				say( "Il programma funziona, e se c'\u00e8 ancora qualche bug \u00e8 colpa del governo!" );
				break;
			}
			case VP_STATUSCHANGE:
			{
				if ( param1 == VP_STATUS_PLAY )
				{
					System.out.println( "PLAY" );
				}
				else
				{
					System.out.println( "STOP" );
				}

				// Se abbiamo cominciato e lo stato è STOP abbiamo finito
				if ( sayStarted && ( param1 == VP_STATUS_STOP ) )
					exitLifeCicle();

                break;
			}
			// param1 holds the position value and is only printed.
			case VP_POSITIONCHANGE:
			{
				System.out.println( "Posizione = " + param1 );
                break;
			}
		}
	}

	private void queryInfo()
	{
		System.out.println( "Richiedo le informazioni sulle voci" );
		
		String str = 
			"<VPRequest>" +
			  "<command>queryinfo</command>" +
			"</VPRequest>";

		messageToServer( VP_QUERYINFO, 0, str );
	}

	private void say( String text )
	{
		// Fixed settings: language it-IT, pitch and speed 50, volume 75, empty output and voice;
		// the text goes inside a CDATA section, so characters such as < or & need no escaping.
		String str = 	
			"<VPRequest>" +
				"<command>say</command>" +
				"<output></output>" +
				"<scan>0</scan>" +
				"<language>it-IT</language>" +
				"<pitch>50</pitch>" +
				"<speed>50</speed>" +
				"<volume>75</volume>" +
				"<voice></voice>" +
				"<text><![CDATA[" + text + "]]></text>" +
			"</VPRequest>";

		messageToServer( VP_COMMAND, 0, str );
	}


	public static void main( String[] args )
    {
        new TestClient();
    }

}
