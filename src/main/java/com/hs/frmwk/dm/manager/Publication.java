package com.hs.frmwk.dm.manager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import jdbm.JDBMHashtable;

import org.apache.log4j.Logger;
import org.apache.oro.io.AwkFilenameFilter;

/**
 * Keeps the subscriptions of one publication. For each document id it records which subscriptions
 * the document was committed to: in the hashtable when one is set, otherwise as empty files named
 * subscription name, underscore, id in the repository directory.
 */
class Publication 
{
	static Logger logger = Logger.getLogger(Publication.class);
	private String name = null;
	private JDBMHashtable subTable = null;
	private Map subscriptions = null;
	private File rootRepositoryDir = null;
	private File repositoryDir = null;

	
	
	public Publication()
	{
		
	}

	
	/**
	 * Only builds the path and creates nothing on disk. An id that resolves outside the repository
	 * directory throws IllegalArgumentException.
	 */
	public File createFile(String id)
	{
		return resolveRepositoryFile(id);
	}
	
	
	/**
	 * Same resolution as createFile; the file need not exist.
	 */
	public File getFile(String id)
	{
		return resolveRepositoryFile(id);
	}
	
	
	/**
	 * Registers the document for every subscription, either in the subscription
	 * hashtable or, if there is none, as an empty marker file per subscription.
	 *
	 * @param id Document identifier
	 */
	public void commitFile(String id)
	{
		// With no subscription ever added there is nothing to register.
		if(null == subscriptions)
			return;

		Iterator it = subscriptions.keySet().iterator();

		while(it.hasNext())
		{
			String subName = (String)it.next();

			if(null != subTable)
			{
				try
				{
					ArrayList subList = (ArrayList)subTable.get(id);
					
					if(null == subList)
						subList = new ArrayList();
					
					// The name is appended without a check, so committing the same id twice lists
					// each subscription twice.
					subList.add(subName);
					
					subTable.put(id, subList);	
				}
				catch(Exception ex)
				{
					// A failure for one subscription is logged and the loop continues with the
					// next.
					logger.error("Cannot register subscription!", ex);
				}
			}
			else
				createEmptyFile(subName + "_" + id);
		}
	}
	
	
	/**
	 * Removes the subscription registration of a document.
	 *
	 * @param subName Subscription name
	 * @param id Document identifier
	 * @return Number of subscriptions still registered for the document
	 */
	public int removeSubscription(String subName, String id)
	{
		// Holds the count still registered after the removal, and stays 0 when nothing is
		// registered or an error occurs. With three marker files for the id and one matching
		// subName, 2 is returned.
		int subCount = 0;
		
		try
		{
			if(null == subTable)
			{
				// Matches any file ending in underscore plus id, i.e. the markers of every
				// subscription for this document.
				String pattern = ".+_" + id + "$";
		
				FilenameFilter ff = new AwkFilenameFilter(pattern); 

				File[] subFiles =  repositoryDir.listFiles(ff);
				
				subCount = (null == subFiles) ? 0 : subFiles.length;
				
				if(logger.isDebugEnabled()) logger.debug("subCount: " + subCount);
					
				for(int i = 0; i < subCount; i++)
				{
					if(subFiles[i].getName().equals(subName + "_" + id))
					{
						subFiles[i].delete();
						subCount--;
						break;
					}
				}
			}
			else
			{
				ArrayList subList = (ArrayList)subTable.get(id);
				
				if(null != subList)
				{
					subCount = subList.size();
					
					// Only the last matching entry is removed, so a name listed twice leaves one
					// entry behind.
					for(int i = subCount - 1; i >= 0; i--)
					{
						String nm = (String)subList.get(i);
						
						if(nm.equals(subName))
						{
							subList.remove(i);
							subCount--;
							break;
						}
					}
					
					subTable.put(id, subList);
				}
			}
		}
		catch(Exception ex)
		{
			logger.error("Cannot remove subscription!", ex);
		}
		
		return subCount;
	}


	/**
	 * Sets the publication name.
	 *
	 * @param name Publication name
	 */
    public void setName(String name)
    {
    	this.name = name;

    	// The repository directory is derived once, by whichever of setName and
    	// setRootRepositoryDir completes the pair. Later calls do not move it; only
    	// setRepositoryDir replaces it.
    	if((null == repositoryDir) && (null != rootRepositoryDir))
    	{
        	repositoryDir = new File(rootRepositoryDir, this.name);

        	if(!repositoryDir.exists() && !repositoryDir.isDirectory()) 
        		repositoryDir.mkdirs();    	
    	}
    }


    /**
     * Returns the publication name.
     *
     * @return Publication name.
     */
    public String getName()
    {
    	return name;
    }
    
    
    /**
     * Sets the subscription hashtable.
     *
     * @param hashtable Subscription hashtable.
     */
    public void setSubscriptionHashtable(JDBMHashtable hashtable)
    {
    	subTable = hashtable;
    }

    
	/**
     * Sets the root repository directory of the publication.
     *
     * @param dir Root repository directory
     */
    public void setRootRepositoryDir(File dir)
    {
    	rootRepositoryDir = dir;

    	// Same one-time derivation as in setName.
    	if((null == repositoryDir) && (null != name))
    	{
        	repositoryDir = new File(rootRepositoryDir, name);

        	if(!repositoryDir.exists() && !repositoryDir.isDirectory())
        		repositoryDir.mkdirs();    	
    	}
    }


    /**
     * Returns the root repository directory of the publication.
     *
     * @return Root repository directory
     */
    public File getRootRepositoryDir()
    {
    	return rootRepositoryDir;
    }

	   
	/**
     * Sets the repository directory of the publication.
     *
     * @param dir Repository directory
     */
    public void setRepositoryDir(File dir)
    {
    	repositoryDir = dir;
    }


    /**
     * Returns the repository directory of the publication.
     *
     * @return Repository directory
     */
    public File getRepositoryDir()
    {
    	return repositoryDir;
    }


	/**
	 * Add a subscription
	 * 
	 * @return Subscription object
	 */
	public Subscription addSubscription(String name)
	{
		Subscription sub = new Subscription();
			
		if(null == subscriptions)
			subscriptions = new Hashtable();
		
		// An existing subscription of the same name is replaced by a new one.
		subscriptions.put(name, sub);
		
		return sub;
	}


	/**
	 * Get a subscription
	 * 
	 * @return Subscription object if found, null if not found
	 */
	public Subscription getSubscription(String name)
	{
		Subscription sub = null;
			
		if(null != subscriptions)
			sub = (Subscription)subscriptions.get(name);

		return sub;		
	}


	/**
	 * Return all subscription names
	 * 
	 * @return String array containing names of subscriptions or null if no subscription was ever added
	 */
	public String[] getSubscriptionNames()
	{
		String[] subNames = null;
			
		// Once a subscription was added, this returns an empty array rather than null, even after
		// all are removed.
		if(null != subscriptions)
		{
			int size = subscriptions.size();
			subNames = new String[size];
			
			Iterator it = subscriptions.keySet().iterator();
			int i = 0;

			while(it.hasNext())
				subNames[i++] = (String)it.next();
		}
		
		return subNames;		
	}


	/**
	 * Removes a subscription
	 * 
	 * @return Subscription object if found and removed, null if not found
	 */
	public Subscription removeSubscription(String name)
	{
		Subscription sub = null;
		
		// Only the map entry goes; document registrations for this name stay in the table or
		// marker files.
		if(null != subscriptions)
			sub = (Subscription)subscriptions.remove(name);

		return sub;		
	}

	
	/**
	 * Creates an empty file.
	 *
	 * @param filename Filename
	 */
	private void createEmptyFile(String filename)
	{
		FileOutputStream fos = null;

		try
		{
			// An id outside the repository directory throws here and, like any failure in this
			// method, leaves no marker file and no log entry.
			File file = resolveRepositoryFile(filename);
		
			fos = new FileOutputStream(file);
			fos.close();						
		}
		catch(Exception ex)
		{
		} 
		finally
		{
			if(null != fos)
			{
				try
				{
					fos.close();
				}
				catch(Exception ex2)
				{
				}
			}
		}
	}


	/**
	 * Resolves a file name below the repository directory.
	 *
	 * @param filename Filename
	 * @return File inside the repository directory
	 */
	private File resolveRepositoryFile(String filename)
	{
		File file = new File(repositoryDir, filename);

		try
		{
			// Without a repository directory, names are checked against the current working
			// directory.
			String basePath = ((null == repositoryDir) ? new File("") : repositoryDir).getCanonicalPath();
			// The trailing separator keeps a sibling such as /repo/pub2 from passing as inside
			// /repo/pub. It also rejects a name that resolves to the directory itself.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;

			// Canonical paths resolve ".." and links: with /repo/pub, "../x" becomes /repo/x and
			// is rejected.
			if(!file.getCanonicalPath().startsWith(prefix))
				throw new IllegalArgumentException("Invalid file name: " + filename);
		}
		catch(IOException ex)
		{
			// An I/O error while resolving is reported the same way as a name outside the
			// directory.
			throw new IllegalArgumentException("Invalid file name: " + filename);
		}

		return file;
	}

}
