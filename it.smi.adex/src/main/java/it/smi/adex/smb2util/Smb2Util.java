/*
 * Creates folders, deletes, copies and checks files on SMB shares through the smbj client, using
 * one lazily created singleton. Each public operation first calls connect, which parses an smb URI
 * (URL-encoding user and password) and stores the client, connection, share and parsed URI in
 * instance fields. The operation then works on that share and calls disconnect in a finally block.
 * Because this state lives in fields, one operation must finish before the next starts on the same
 * instance. Failures are logged and reported as a false return rather than thrown.
 */
package it.smi.adex.smb2util;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.fileinformation.FileStandardInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Smb2Util {
	private static Logger logger = LoggerFactory.getLogger(Smb2Util.class);

	/**
	 * Set by connect and closed by disconnect; they describe only the most recent connection.
	 */
	private SMBClient client = null;
	private Connection connection = null;
	private DiskShare share = null;
	/**
	 * Parsed form of the last path given to connect; every operation passes it to SmbPathURI to
	 * get the host, login context, share name and path inside the share.
	 */
	URI URIFilePath = null;

	/**
	 * Holder idiom: INSTANCE is built on the first getInstance call, and JVM class initialization
	 * makes that happen once even when first calls race.
	 */
	private static class SingletonHolder {
		private static final Smb2Util INSTANCE = new Smb2Util();
	}

	public static Smb2Util getInstance()
	{
		return SingletonHolder.INSTANCE;
	}

	/**
	 * Creates the folder at smbPath when it is missing, and returns true as well when it already
	 * exists. Connection or SMB errors give false.
	 */
	public boolean SmbCrtDir(String smbPath)
	{
		logger.info("-------------  [SmbCrtDir]  -------------");

		try
		{
			if(!connect(smbPath))
			{
				return false;
			}

			String directory = SmbPathURI.getShareFullPath(URIFilePath);

			if(!share.folderExists(directory))
			{
				share.mkdir(directory);
			}
		}
		catch (SMBApiException e)
		{
			logger.error(e.getMessage());
			return false;
		}
		catch (Exception e)
		{
			logger.error(e.getMessage());
			return false;
		}
		finally
		{
			disconnect();
			logger.info("-------------  [SmbCrtDir]  -------------");
		}

		return true;
	}

	/**
	 * Removes the file at smbPath. Any error from rm, such as a missing file, is logged and
	 * reported as false.
	 */
	public boolean SmbDelete(String smbPath)
	{
		logger.info("-------------  [SmbDelete]  -------------");

		try
		{
			if(!connect(smbPath))
			{
				return false;
			}

			share.rm(SmbPathURI.getShareFullPath(URIFilePath));
		}
		catch (SMBApiException e)
		{
			logger.error(e.getMessage());
			return false;
		}
		catch (Exception e)
		{
			logger.error(e.getMessage());
			return false;
		}
		finally
		{
			disconnect();
			logger.info("-------------  [SmbDelete]  -------------");
		}

		return true;
	}

	/**
	 * Uploads the local file IFSPath to smbPath, overwriting an existing target. The local
	 * existence check runs after connect, so a missing source still opens and closes a connection.
	 */
	public boolean IFSSmbCopy(String IFSPath, String smbPath)
	{
		logger.info("-------------  [IFSSmbCopy]  -------------");
		logger.info("Requested: " + IFSPath);

		try
		{
			if(!connect(smbPath))
			{
				return false;
			}		

			File source  = new File(IFSPath);		

			if( ! source.exists() )
			{
				throw new FileNotFoundException(source.getAbsolutePath());
			}

			String destPath = SmbPathURI.getShareFullPath(URIFilePath);

			// SmbFiles.copy with overwrite set returns the bytes written. A result of 0 counts as
			// failure, so an empty source file reports false.
			int ret = com.hierynomus.smbj.utils.SmbFiles.copy(source, this.share, destPath, true);
			if( ret == 0 )
			{
				logger.warn("Copied without errors but 0 byte copied");
				return false;
			}
		}
		catch (SMBApiException e)
		{
			logger.error(e.getMessage());
			return false;
		}
		catch (FileNotFoundException e)
		{
			logger.error(e.getMessage());
			return false;
		}		
		catch (Exception e)
		{
			logger.error(e.getMessage());
			return false;
		}
		finally
		{
			disconnect();
			logger.info("-------------  [IFSSmbCopy]  -------------");
		}

		return true;
	}

	/**
	 * Downloads smbPath into the local file IFSPath, replacing its contents; the remote file is
	 * opened read-only with full sharing so other users' handles don't block it.
	 */
	public boolean SmbIFSCopy(String smbPath, String IFSPath)
	{
		logger.info("-------------  [SmbIFSCopy]  -------------");
		logger.info("Requested: " + IFSPath);

		try
		{
			if(!connect(smbPath))
			{
				return false;
			}

			com.hierynomus.smbj.share.File smbInFile = this.share.openFile(
					SmbPathURI.getShareFullPath(URIFilePath),
					EnumSet.of(AccessMask.GENERIC_READ),
					null,
					SMB2ShareAccess.ALL,
					SMB2CreateDisposition.FILE_OPEN,
					null);

			File outFile = new File(IFSPath); 

			// The buffer is sized to the server's negotiated maximum read, so each read call fits
			// in one SMB2 read request.
			int maxReadSize = this.share.getTreeConnect().getSession().getConnection().getNegotiatedProtocol().getMaxReadSize();

			byte[] buffer = new byte[maxReadSize];
			long offset = 0;
			// The file size read here bounds the loop. For example, a 100000-byte file with a
			// 65536-byte maximum takes one read of 65536 bytes, then one of 34464.
			long remaining = smbInFile.getFileInformation(FileStandardInformation.class).getEndOfFile();
			FileOutputStream out = null;

			try
			{
				out = new FileOutputStream(outFile);

				while( remaining > 0 ) {
					int amount = remaining > buffer.length ? buffer.length : (int)remaining;
					int amountRead = smbInFile.read(buffer, offset, 0, amount);
					// A -1 means end of file came early. Forcing remaining to 0 ends the loop
					// instead of repeating the same read.
					if( amountRead == -1 ) {
						remaining = 0;
					} else {
						out.write(buffer, 0, amountRead);
						remaining -= amountRead;
						offset += amountRead;
					}
				}
			}
			finally
			{
				// Handles are closed here, before the outer finally disconnects the share they
				// belong to.
				if (smbInFile != null)	smbInFile.close();
				if (out != null) out.close();
			}
		}
		catch (SMBApiException e)
		{
			logger.error(e.getMessage());
			return false;
		}
		catch (FileNotFoundException e)
		{
			logger.error(e.getMessage());
			return false;
		}
		catch (Exception e)
		{
			logger.error(e.getMessage());
			return false;
		}
		finally
		{
			disconnect();
			logger.info("-------------  [SmbIFSCopy]  -------------");
		}

		return true;
	}

	/**
	 * Copies between two SMB paths, which may be on different servers. Only one connection is held
	 * at a time, so the source is first downloaded into a local temp file under one connection,
	 * then uploaded under a second.
	 */
	public boolean SmbSmbCopy(String fromPath, String toPath)
	{
		logger.info("-------------  [SmbSmbCopy]  -------------");
		File tempFile = null;

		//---  FROM  ---//
		InputStream in  = null; 
		FileOutputStream fos = null;
		com.hierynomus.smbj.share.File smbFromFile = null;		

		if(connect(fromPath))
		{
			try
			{
				// The timestamp prefix only makes the temp name readable; createTempFile adds its
				// own unique part.
				tempFile = File.createTempFile(new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS").format(new Date()), ".tmp");
				logger.debug("Temporary file created: " + tempFile + " (should be deleted at the end)");

				smbFromFile = this.share.openFile(
						SmbPathURI.getShareFullPath(URIFilePath),
						EnumSet.of(AccessMask.GENERIC_READ),
						null,
						SMB2ShareAccess.ALL,
						SMB2CreateDisposition.FILE_OPEN,
						null);

				int maxReadSize = this.share.getTreeConnect().getSession().getConnection().getNegotiatedProtocol().getMaxReadSize();

				byte[] buffer = new byte[maxReadSize];
				int bytesRead;

				in = smbFromFile.getInputStream();
				fos = new FileOutputStream(tempFile);		

				// Reads until the stream reports -1, writing only the bytesRead actually filled
				// each time.
				while ((bytesRead = in.read(buffer)) != -1)
				{
					fos.write(buffer, 0, bytesRead);    
				}
			}	    		
			catch (Exception e)
			{
				// The stream is closed early so the partial temp file can be deleted; the finally
				// block still runs afterwards.
				logger.error(e.getMessage());
				try { if (fos != null) fos.close(); } catch (Exception e1) {}
				if (tempFile != null) tempFile.delete();
				return false;
			}
			finally
			{
				try
				{
					if (in != null) in.close();
					if (fos != null) fos.close();
				}catch (Exception e1){}	    		

				if (smbFromFile != null) smbFromFile.close();
				disconnect();
				logger.info("-------------  [SmbSmbCopy 1/2]  -------------");
			}			

		}//end if
		else disconnect();

		//---  TO  ---//
		if(connect(toPath))
		{
			try
			{
				// connect has replaced all fields with the target connection; the source
				// connection was already closed in the first finally.
				String destPath = SmbPathURI.getShareFullPath(URIFilePath);
				int ret = com.hierynomus.smbj.utils.SmbFiles.copy(tempFile, this.share, destPath, true);
				if( ret == 0 )
				{
					return false;
				}
			}
			catch (SMBApiException e)
			{
				logger.error(e.getMessage());
				return false;
			}
			catch (Exception e)
			{
				logger.error(e.getMessage());
				return false;
			}
			finally
			{
				// The temp file is removed whether the upload succeeds or fails.
				if (tempFile != null) tempFile.delete();	    		
				disconnect();
				logger.info("-------------  [SmbSmbCopy 2/2]  -------------");
			}
			return true;
		}

		//if connect(toPath) return false
		disconnect();
		// Target connection failed, so the temp file is cleaned up and the copy is reported as
		// failed.
		if (tempFile != null) tempFile.delete();
		return false;
	}	


	/**
	 * True only when a file exists at smbPath. Connection and IO errors also give false, so false
	 * does not prove the file is absent. The return inside try still runs finally, so disconnect
	 * happens after the check.
	 */
	public boolean SmbSmbExists(String smbPath)
	{
		logger.info("-------------  [SmbSmbExists]  -------------");

		try
		{
			if(!connect(smbPath))
			{
				return false;
			}		

			return this.share.fileExists(SmbPathURI.getShareFullPath(URIFilePath));
		}
		catch(IOException e)
		{
			logger.error(e.getMessage());
		}
		finally
		{
			disconnect();
			logger.info("-------------  [SmbSmbExists]  -------------");
		}

		return false;
	}	

	private String encodeSMBUrl(String src)
	{
		int p = src.lastIndexOf("@");
		if(p > -1)
		{
			int x = src.indexOf("//");
			int y = src.indexOf(":", x);

			// only encode when the credentials are given as user:password before the '@'
			if(x > -1 && y > -1 && x < p && y < p)
			{
				String user = src.substring(x + 2, y);
				String password = src.substring(y + 1, p);

				try 
				{
					user = URLEncoder.encode(user, "UTF-8");
					password = URLEncoder.encode(password, "UTF-8");
				} 
				catch (UnsupportedEncodingException e) 
				{
					return src;
				}

				src = "smb://" + user + ":" + password + src.substring(p);
			}
		}

		return src;
	}

	/**
	 * Resets the fields, builds a fresh SMBClient, then connects, authenticates and opens the
	 * share named by the path. On any failure it logs and returns false, leaving share null while
	 * client, and connection if reached, stay set for disconnect to close.
	 */
	public boolean connect(String filepaths)
	{
		this.connection = null;
		this.share = null;
		this.URIFilePath = null;

		// 120-second timeout for SMB requests and 180-second socket read timeout.
		SmbConfig config = SmbConfig.builder().withTimeout(120, TimeUnit.SECONDS).withSoTimeout(180, TimeUnit.SECONDS).build();
		this.client = new SMBClient(config);

		Session session =  null; 

		try 
		{
			URIFilePath = new URI(encodeSMBUrl(filepaths));        	
			// credentials in the user info are left out of the log
			logger.info("Requested connection for: " + URIFilePath.getScheme() + "://" + URIFilePath.getHost() + URIFilePath.getPath());

			this.connection = this.client.connect(SmbPathURI.getHost(URIFilePath));
			session = this.connection.authenticate(SmbPathURI.getAuthorizationContext(URIFilePath));

			// The cast assumes a disk share. Any other share type raises ClassCastException, which
			// the last catch turns into false.
			this.share = (DiskShare) session.connectShare(SmbPathURI.getShareName(URIFilePath));		    
		} 
		catch (IOException e) 
		{
			logger.error("connect - " + e.getMessage());
			return false;
		} 
		catch (URISyntaxException e) 
		{
			logger.error("connect - " + e.getMessage());
			return false;
		}
		catch (Exception e) 
		{
			logger.error("connect - " + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Closes share, connection and client in that order, ignoring IO errors. It can run after a
	 * partial connect, so each one is null-checked. The fields are not cleared here; the next
	 * connect resets them.
	 */
	private void disconnect()
	{
		if(this.share != null)
		{
			try 
			{
				this.share.close();
			} 
			catch (IOException e) 
			{
			}
		}

		if(this.connection != null)
		{
			try 
			{
				this.connection.close();
			} 
			catch (IOException e) 
			{
			}
		}

		if(this.client != null)
		{
			this.client.close();
		}
	}


	public static void main(String[] args) {

	}
}
