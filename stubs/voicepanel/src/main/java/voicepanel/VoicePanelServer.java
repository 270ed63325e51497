// Stand-in for the VoicePanel speech server (a host program not rebuilt here): serves its GUID
// through the bridge, answers queryinfo with its voice list and "say" with PLAY then STOP. It
// speaks nothing.
package voicepanel;

import eu.lordedor.sharedMemoryBridge.ClientData;
import eu.lordedor.sharedMemoryBridge.Server;

public class VoicePanelServer extends Server {

	private static final int VP_QUERYINFO = 14593025;
	private static final int VP_COMMAND = 14593026;
	private static final int VP_STATUSCHANGE = 14593027;
	private static final int VP_STATUS_STOP = 0;
	private static final int VP_STATUS_PLAY = 1;

	private static final String VOCI =
		"<VPInfo><voices><voice><name>muta</name><language>it-IT</language></voice></voices></VPInfo>";

	VoicePanelServer() {
		setGUID("{EE1BEF10-412F-11DE-8A39-0800200C9A66}");
		if (start()) {
			System.out.println("VoicePanel (stand-in) attivo su " + getGUID());
			runLifeCicle();
			stop();
		}
		finalize();
	}

	protected void serverError(int error, String errorMessage) {
		System.out.println(errorMessage);
		exitLifeCicle();
	}

	protected void serverNotify(int event, String clientGuid) {
		if (event == NOTIFY_CLIENT_CONNECTED) {
			ClientData client = new ClientData(getClientData(clientGuid));
			System.out.println("Connesso " + clientGuid + " (" + client.getName() + " " + client.getVersion() + ")");
		} else {
			System.out.println("Disconnesso " + clientGuid);
		}
	}

	protected void serverReceivedMessage(String clientGuid, int msgID, int size, String msg) {
		System.out.println("Ricevuto " + msgID + ": " + msg);
		if (msgID == VP_QUERYINFO) {
			messageToClient(clientGuid, VP_QUERYINFO, 0, VOCI);
		} else if (msgID == VP_COMMAND && msg.contains("<command>say</command>")) {
			messageToClient(clientGuid, VP_STATUSCHANGE, VP_STATUS_PLAY, "");
			messageToClient(clientGuid, VP_STATUSCHANGE, VP_STATUS_STOP, "");
		}
	}

	public static void main(String[] args) {
		new VoicePanelServer();
	}
}
