package com.hs.frmwk.adapters.asr;

public class AsrClient {
	
	public static void main(String[] arg){
		
		AsrApi asr = new AsrApi("127.0.0.1", "PKI");
		asr.setDebugMode(true);
		
		int net = asr.getCurrentNetwork();
		// Every error code is negative, so all of them reach the failure message.
		if ( net == asr.INTRANET){
			System.out.println("Connected to intra-network!");
		}
		else if (net == asr.EXTRANET){
			System.out.println("Connected to extra-network!");
		}
		else {
			System.out.println("Failed to connect to ASR Server!");
		}
		
		int rc = asr.openNetwork(asr.INTRANET);
		if (rc == asr.SUCCESS) {
			System.out.println("Now, it's intra-network!");
			asr.closeNetwork(asr.INTRANET);
		}
		
		rc = asr.openNetwork(asr.EXTRANET);
		if (rc == asr.SUCCESS) {
			System.out.println("Now, it's extra-network!");
			asr.closeNetwork(asr.EXTRANET);
		}
	}
}
