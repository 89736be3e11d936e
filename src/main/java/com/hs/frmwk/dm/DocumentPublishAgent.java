/*
 * Publishes and subscribes HNetFile content and turns a DocumentInfo into a full or short HNetUrl.
 */
package com.hs.frmwk.dm;

import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetUrl;
import com.hs.frmwk.hnet.ReturnCode;

public interface DocumentPublishAgent {
	DocumentInfo publish(HNetFile file);
	
	ReturnCode subscribe(String documentKey, HNetFile file);
	
	HNetUrl toFullHNetUrl(DocumentInfo docInfo);

	HNetUrl toHNetUrl(DocumentInfo docInfo);
}
