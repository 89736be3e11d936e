package com.hs.frmwk.hnet.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetFileArrayList;
import com.hs.frmwk.hnet.store.HNetFileStoreToFile;
import com.hs.frmwk.server.multicast.MulticastSource;

import org.junit.Test;

/**
 * The same multicast spooling through the plain file system transport (HNetFileConnection).
 */
public class MulticastFsSpoolTest extends MulticastSpoolTest {
	static {
		// Set in a static block so the property is in place before any test of this class builds a
		// transport.
		System.setProperty(DefaultHNetTransportFactory.class.getName() + ".useFastFileSystem", "false");
	}

	/** An HNetFile with no file can't be saved as an attachment: alone or in a list, the send fails. */
	@Test
	public void anAttachmentThatCannotBeSavedMakesTheSendAnswerFalse() throws Exception {
		// An HNetFile with no store has nothing to save as an attachment.
		boolean alone = send(new MulticastSource(4, null), new HNetFile());
		HNetFileArrayList files = new HNetFileArrayList();
		files.add(new HNetFile(new HNetFileStoreToFile(tmp.newFile("b.txt"))));
		files.add(new HNetFile());
		boolean inList = send(new MulticastSource(4, null), files);
		// Neither send queued anything, and the check also drains the queue for later tests.
		assertEquals(0, queuedTargetIds().size());
		assertFalse(alone);
		assertFalse(inList);
	}
}
