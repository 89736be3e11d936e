package com.hs.frmwk.dm.stub;

import com.hs.frmwk.dm.DocumentInfo;
import com.hs.frmwk.dm.DocumentPublish;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetMarshalArrayList;
import com.hs.frmwk.hnet.IntHolder;
import com.hs.frmwk.hnet.LongHolder;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hrmi.StubBase;
import com.hs.frmwk.server.ServerConstants;

/**
 * Client side of DocumentPublish. Each call opens a transport, sets a command id and writes the
 * inputs. Over TCP only, it then reads the reply into the holders the caller passed in. The order
 * of the add calls is the order the values are sent and received in, so reordering them changes
 * what each side gets.
 */
public class DocumentPublishStub extends StubBase implements DocumentPublish
{
	public DocumentPublishStub()
	{
	}

	
	/**
	 * Log in the publishing session
	 * 
	 * @param connectionInfo Connection information
	 * @param rc Return code
	 * @param session Session key
	 */
	public void openSession(String connectionInfo, ReturnCode rc, StringHolder session)
	{
		try
		{
			HNetTransport trans = createTransport();

			// On an invalid transport the call returns with rc and the output holders untouched.
			// The finally block still releases the transport.
			if(!isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS))
				return;

			// The command id selects the operation; this class uses 101 to 108, one per method.
			trans.setCommandId(101);

			trans.add(new StringHolder(connectionInfo));
			trans.sendAll(true);

			// Reply holders are only filled over TCP. On other connection sources, rc and session
			// keep whatever the caller put in them.
			if(getConnectionSource().isViaTcp())
			{
				// Holders added after sendAll are receive targets, filled by receiveAll in the
				// order they are added.
				trans.add(rc);
				trans.add(session);
				trans.receiveAll();
			}					
		}
		catch(Exception ex)
		{
			// Exceptions are not rethrown here; handleException decides what the caller sees.
			handleException(ex);
		}
		finally
		{
			// Runs on every path, including the early return after an invalid transport.
			releaseTransport();
		}
	}

	
	/**
	 * Publish a document to a publish
	 * 
	 * @param session Session key
	 * @param publishName Publish name
	 * @param checksum Checksum
	 * @param documentStream File stream
     * @param rc Return code
     * @param docInfo Information about the input document
	 */
	public void publish(String session, String publishName, long checksum, HNetFile documentStream, ReturnCode rc, DocumentInfo docInfo)
	{
		try
		{
			HNetTransport trans = createTransport();

			if(!isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS))
				return;

			trans.setCommandId(102);

			trans.add(new StringHolder(session));
			trans.add(new StringHolder(publishName));
			trans.add(new LongHolder(checksum));
			// The document stream is written after the session, publish name and checksum.
			trans.add(documentStream);

			trans.sendAll(true);

			if(getConnectionSource().isViaTcp())
			{
				trans.add(rc);
				trans.add(docInfo);
				trans.receiveAll();
			}					
		}
		catch(Exception ex)
		{
			handleException(ex);
		}
		finally
		{
			releaseTransport();
		}
	}

	
	/**
	 * Re-publishes a document to a publish
	 * 
	 * @param session Session key
	 * @param publishName Publish name
	 * @param docId Document identifier
	 * @param options Options
	 * @param offset Offset
	 * @param checksum Checksum
	 * @param documentStream File stream
     * @param rc Return code
     * @param updDocInfo Information about the updated document
	 */
	public void republish(String session, String publishName, String docId, int options, long offset, long checksum, HNetFile documentStream, ReturnCode rc, DocumentInfo updDocInfo)
	{
		try
		{
			HNetTransport trans = createTransport();

			if(!isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS))
				return;

			trans.setCommandId(103);

			trans.add(new StringHolder(session));
			trans.add(new StringHolder(publishName));
			trans.add(new StringHolder(docId));
			// Options, offset and checksum precede the stream. subscribeDocument sends options and
			// offset in the same relative order.
			trans.add(new IntHolder(options));
			trans.add(new LongHolder(offset));
			trans.add(new LongHolder(checksum));
			trans.add(documentStream);

			trans.sendAll(true);

			if(getConnectionSource().isViaTcp())
			{
				trans.add(rc);
				trans.add(updDocInfo);
				trans.receiveAll();
			}					
		}
		catch(Exception ex)
		{
			handleException(ex);
		}
		finally
		{
			releaseTransport();
		}
	}


	/**
	 * Gets a list of valid publish names
	 * 
	 * @param session Session key
     * @param rc Return code
     * @param publishNames List with publish names
	 */
	public void getPublishNames(String session, ReturnCode rc, HNetMarshalArrayList publishNames)
	{
		try
		{
			HNetTransport trans = createTransport();

			if(!isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS))
				return;

			trans.setCommandId(104);

			trans.add(new StringHolder(session));
			trans.sendAll(true);

			if(getConnectionSource().isViaTcp())
			{
				// publishNames is filled with the reply list only over TCP.
				trans.add(rc);
				trans.add(publishNames);
				trans.receiveAll();
			}					
		}
		catch(Exception ex)
		{
			handleException(ex);
		}
		finally
		{
			releaseTransport();
		}
	}

	
	/**
	 * Gets a list of valid subscription names for the specified publish
	 * 
	 * @param session Session key
	 * @param publishName Publish name
     * @param rc Return code
     * @param subscriptionNames List with subscription names
	 */
	public void getSubscriptionNames(String session, String publishName, ReturnCode rc, HNetMarshalArrayList subscriptionNames)
	{
		try
		{
			HNetTransport trans = createTransport();

			if(!isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS))
				return;

			trans.setCommandId(105);

			trans.add(new StringHolder(session));
			trans.add(new StringHolder(publishName));
			
			trans.sendAll(true);

			if(getConnectionSource().isViaTcp())
			{
				trans.add(rc);
				trans.add(subscriptionNames);
				trans.receiveAll();
			}					
		}
		catch(Exception ex)
		{
			handleException(ex);
		}
		finally
		{
			releaseTransport();
		}
	}
	
	
	/**
	 * Gets the infos of the documents published to the specified publish
	 * 
	 * @param session Session key
	 * @param publishName Publish name
     * @param rc Return code
     * @param docInfos List with document infos
	 */
	public void getPublishedDocumentInfos(String session, String publishName, ReturnCode rc, HNetMarshalArrayList docInfos)
	{
		try
		{
			HNetTransport trans = createTransport();

			if(!isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS))
				return;

			trans.setCommandId(106);

			trans.add(new StringHolder(session));
			trans.add(new StringHolder(publishName));
			
			trans.sendAll(true);

			if(getConnectionSource().isViaTcp())
			{
				trans.add(rc);
				trans.add(docInfos);
				trans.receiveAll();
			}					
		}
		catch(Exception ex)
		{
			handleException(ex);
		}
		finally
		{
			releaseTransport();
		}
	}

	
	/**
	 * Subscribe to a document from a publish
	 * 
	 * @param session Session key
	 * @param publishName Publish name
	 * @param subscriptionName Subscription name
	 * @param docId Document identifier
	 * @param options Options
	 * @param offset Offset
     * @param rc Return code
     * @param checksum Checksum
	 * @param documentStream Document stream
	 */
	public void subscribeDocument(String session, String publishName, String subscriptionName, String docId, int options, long offset, ReturnCode rc, LongHolder checksum, HNetFile documentStream)
	{
		try
		{
			HNetTransport trans = createTransport();

			if(!isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS))
				return;

			trans.setCommandId(107);

			trans.add(new StringHolder(session));
			trans.add(new StringHolder(publishName));
			trans.add(new StringHolder(subscriptionName));
			trans.add(new StringHolder(docId));
			trans.add(new IntHolder(options));
			trans.add(new LongHolder(offset));

			trans.sendAll(true);

			if(getConnectionSource().isViaTcp())
			{
				// The checksum and the document stream come back in the caller's holders, in that
				// order after rc.
				trans.add(rc);
				trans.add(checksum);
				trans.add(documentStream);
				trans.receiveAll();
			}					
		}
		catch(Exception ex)
		{
			handleException(ex);
		}
		finally
		{
			releaseTransport();
		}
	}


	/**
	 * Acknowledge a subscription
	 * 
	 * @param session Session key
	 * @param publishName Publish name
	 * @param subscriptionName Subscription name
	 * @param docId Document identifier
     * @param rc Return code
	 */
	public void acknowledgeSubscription(String session, String publishName, String subscriptionName, String docId, ReturnCode rc)
	{
		try
		{
			HNetTransport trans = createTransport();

			if(!isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS))
				return;

			trans.setCommandId(108);

			trans.add(new StringHolder(session));
			trans.add(new StringHolder(publishName));
			trans.add(new StringHolder(subscriptionName));
			trans.add(new StringHolder(docId));

			trans.sendAll(true);

			if(getConnectionSource().isViaTcp())
			{
				// Only a return code is read back for an acknowledgement.
				trans.add(rc);
				trans.receiveAll();
			}					
		}
		catch(Exception ex)
		{
			handleException(ex);
		}
		finally
		{
			releaseTransport();
		}
	}

}
