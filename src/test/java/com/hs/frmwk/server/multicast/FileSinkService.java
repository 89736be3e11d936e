package com.hs.frmwk.server.multicast;

import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.store.HNetFileStoreToFile;
import com.hs.frmwk.hrmi.ProxyBase;

import java.io.File;

import javax.naming.InitialContext;

/**
 * A command of the tests' WSDL (12, the signature of uploadDocument): stores the file as
 * &lt;multicast.dir&gt;/sink/&lt;designPath&gt; of the server running it.
 */
public class FileSinkService extends ProxyBase {
	public void uploadDocument(String designPath, long offset, HNetFile designFile, ReturnCode rc) {
		try {
			// multicast.dir comes from the JNDI context of the server running the command, so each
			// server writes under its own directory.
			File file = new File((String) new InitialContext().lookup("multicast.dir"), "sink/" + designPath);
			// designPath may contain subdirectories, so the parents are created first.
			file.getParentFile().mkdirs();
			designFile.setFileStore(new HNetFileStoreToFile(file));
			designFile.receive();
			rc.setValue(ReturnCode.SUCCESS_SUCCESS);
		} catch (Exception e) {
			rc.setValue(ReturnCode.FAILURE_FAILURE);
		}
	}
}
