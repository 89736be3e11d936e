/*
 * Queues a mail for the RM engine by writing plain files into its ext directory. Callers set the
 * sender, recipients, subject and content and add attachments, then call send. send writes the
 * body file, moves each attachment next to it, and writes a header file of KEY=value lines that
 * names the body and attachments. Last, it creates an empty file of the same header name in the
 * snap subdirectory. The base directory comes from the bizflow.gw.home property when set,
 * otherwise from jhoms.user.home plus "hip".
 */
package com.hs.frmwk.adapters.rmengine;

import com.hs.frmwk.hnet.util.FileUtils;
import com.hs.frmwk.hnet.util.NumberUtils;
import com.hs.frmwk.util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RMMailSender {
	
	private static final String adminUserId = "000000001";
	private static final DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm");
	/**
	 * Zero-pads to 14 digits, so 42 becomes "00000000000042".
	 */
	private static final NumberFormat numFormat = new DecimalFormat("00000000000000");
	private static final int RM_MSG_TYPE_MAIL = 2;
	private static final int RM_APP_TYPE_MAIL = 1;
	
	private static String groupwareHomePath = new StringBuffer().append(
			System.getProperty("jhoms.user.home")).append(
					File.separator).append("hip").toString();
	
	static {
		// Read once at class load, so later changes to the property are not seen.
		String prop = System.getProperty("bizflow.gw.home");
		if(null != prop) groupwareHomePath = prop;
	}
	
	/**
	 * Built per instance from the static home path; setRmExtPath overrides it together with the
	 * snap path.
	 */
	private String rmExtPath = new StringBuffer(groupwareHomePath
			).append(File.separatorChar).append("data"
			).append(File.separatorChar).append("ext").toString();
	private String rmExtSnapPath = new StringBuffer(rmExtPath).append(
			File.separatorChar).append("snap").toString();
	
	private String senderId = null;
	private String senderEmpCode = null;
	private String communityId = "001000000";
	private String subject = "";
	private String[] toList = null;
	private int toListSize = 0;
	
	private String content = "";
	private ArrayList attachmentNames = null;
	private ArrayList attachmentFiles = null;
	private int attachmentCount = 0;
	
	public RMMailSender() {
	}
	
	/**
	 * 메일 전송
	 *
	 */
	public void send() throws IOException {
		// senderId takes precedence; senderEmpCode is used only when no senderId is set.
		String senderInfo = (null != senderId)?senderId:senderEmpCode;
		if(null == senderInfo)
			throw new RuntimeException("Sender ID or Sender EmpCode is not set!");
		// toListSize is only updated by setToList, so an unset recipient list is rejected here.
		if(toListSize == 0)
			throw new RuntimeException("No recipient has been set!");
		
		//메일 헤더 파일명 및 메일 본문 파일명 구성
		String msgInfoFileName = null;
		String msgBodyFileName = null;
		String now = dateFormat.format(new Date());
		String rndStr = numFormat.format(NumberUtils.getRandomAsBigInteger(45).longValue());
		StringBuffer sbuf = new StringBuffer(33);
		// Header name is "2_<yyyyMMddHHmm>_<14 digits>.msg", 1+1+12+1+14+4 = 33 characters,
		// matching the buffer capacity.
		sbuf.append(RM_MSG_TYPE_MAIL).append('_').append(now).append('_').append(
				rndStr).append(".msg");
		msgInfoFileName = sbuf.toString();
		
		sbuf.delete(0, sbuf.length());
		// The body name reuses the same timestamp and random digits, e.g. "0<yyyyMMddHHmm>_<14
		// digits>", so the body and header files belong together.
		sbuf.append('0').append(now).append('_').append(rndStr);
		msgBodyFileName = sbuf.toString();
		
		File rmExtDir = new File(rmExtPath);
		File rmExtSnapDir = new File(rmExtSnapPath);
		// The ext directory must already exist; only the snap directory is created on demand.
		if(!rmExtDir.isDirectory()) {
			throw new RuntimeException("RM ext directory doesn't exist: " + rmExtDir);
		}
		if(!rmExtSnapDir.isDirectory() && !rmExtSnapDir.mkdirs()) {
			throw new RuntimeException("RM ext/snap directory doesn't exist: " + rmExtSnapDir);
		}
		
		//메일 본문 파일 작성
		int i = 0;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		OutputStreamWriter osw = null;
		PrintWriter pw = null;
		try {
			File msgBodyFile = new File(rmExtDir, msgBodyFileName);
			fos = new FileOutputStream(msgBodyFile);
			bos = new BufferedOutputStream(fos);
			// No charset is given, so the body is written in the platform default encoding.
			osw = new OutputStreamWriter(bos);
			pw = new PrintWriter(osw);
			
			pw.print(content);
			pw.flush();
		} catch(IOException e) {
			throw e;
		} finally {
			// Writers close outermost first, and each variable is nulled so the header block below
			// can reuse them.
			if(null != pw) {
				try {
					pw.close();
					pw = null;
				} catch(Exception e) {}
			}
			if(null != osw) {
				try {
					osw.close();
					osw = null;
				} catch(Exception e) {}
			}
			if(null != bos) {
				try {
					bos.close();
					bos = null;
				} catch(Exception e) {}
			}
			if(null != fos) {
				try {
					fos.close();
					fos = null;
				} catch(Exception e) {}
			}
		}
		
		//첨부 파일을 0ATT_n_<헤더 파일명><확장자> 형태로 이동
		ArrayList destAttachFiles = null;
		// Runs only when attachments were added. For index 0 and "report.pdf" the destination is
		// "0ATT_0_<header name>.pdf" inside the ext directory.
		for(i = 0; i < attachmentCount; i++) {
			if(null == destAttachFiles) destAttachFiles = new ArrayList();
			File attach = (File)attachmentFiles.get(i);
			String destFileName = new StringBuffer("0ATT_").append(
					i).append('_').append(msgInfoFileName).append(
							getExtension(attach)).toString();
			File dest = new File(rmExtDir, destFileName);
			// The file is handed to FileUtils.renameTo, so the caller's original path should not
			// be relied on after send.
			FileUtils.renameTo(attach, dest);
			destAttachFiles.add(dest);
		}
		
		//메일 헤더 파일 작성
		try {
			File msgBodyFile = new File(rmExtDir, msgInfoFileName);
			fos = new FileOutputStream(msgBodyFile);
			bos = new BufferedOutputStream(fos);
			osw = new OutputStreamWriter(bos);
			pw = new PrintWriter(osw);
			
			pw.print("APP="); pw.println(RM_APP_TYPE_MAIL);
			pw.print("SENDER_ID="); pw.println(senderInfo);
			pw.print("COMMUNITY_ID="); pw.println((null!=communityId)
					?communityId:"");
			pw.print("SUBJECT="); pw.println((null!=subject)
					?subject:"");
			// Recipients are joined with ';' into a single TO_ID line.
			pw.print("TO_ID="); pw.println(StringUtils.join(toList, ";"));
			pw.print("BODY_PHY_FILE_NAME="); pw.println(msgBodyFileName);
			pw.print("ATT_CNT="); pw.println(attachmentCount);
			// destAttachFiles is non-null here whenever attachmentCount > 0, and its indexes match
			// attachmentNames. ATTN_i holds the display name and ATTP_i the moved file name.
			for(i = 0; i < attachmentCount; i++) {
				String name = (String)attachmentNames.get(i);
				File attachment = (File)destAttachFiles.get(i);
				pw.print(new StringBuffer("ATTN_").append(i).append('=').toString());
				pw.println(name);
				pw.print(new StringBuffer("ATTP_").append(i).append('=').toString());
				pw.println(attachment.getName());
			}

			pw.flush();
		} catch(IOException e) {
			throw e;
		} finally {
			if(null != pw) {
				try {
					pw.close();
					pw = null;
				} catch(Exception e) {}
			}
			if(null != osw) {
				try {
					osw.close();
					osw = null;
				} catch(Exception e) {}
			}
			if(null != bos) {
				try {
					bos.close();
					bos = null;
				} catch(Exception e) {}
			}
			if(null != fos) {
				try {
					fos.close();
					fos = null;
				} catch(Exception e) {}
			}
		}

		//메일 파일 스냅 파일 작성
		try {
			// The empty snap file is created only after the body, attachments and header are all
			// in place.
			File msgInfoSnapFile = new File(rmExtSnapDir, msgInfoFileName);
			fos = new FileOutputStream(msgInfoSnapFile);
			fos.close();
		} catch(IOException e) {
			throw e;
		}
	}
	
	public void setRmExtPath(String rmExtPath) {
		this.rmExtPath = rmExtPath;
		// The snap path is recomputed so it always stays under the current ext path.
		this.rmExtSnapPath = new StringBuffer(this.rmExtPath).append(
				File.separatorChar).append("snap").toString();
	}
	
	public String getRmExtPath() {
		return this.rmExtPath;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public String getSenderId() {
		return this.senderId;
	}

	public void setSenderEmpCode(String senderEmpCode) {
		this.senderEmpCode = senderEmpCode;
	}

	public String getSenderEmpCode() {
		return this.senderEmpCode;
	}

	public void setCommunityId(String communityId) {
		this.communityId = communityId;
	}

	public String getCommunityId() {
		return this.communityId;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSubject() {
		return this.subject;
	}

	public void setToList(String[] toList) {
		this.toList = toList;
		// toList must be non-null, since a null array fails on length.
		this.toListSize = this.toList.length;
	}
	
	public String[] getToList() {
		return this.toList;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContent() {
		return this.content;
	}

	public void addAttachment(File attachment) {
		// Defaults the display name to the file's own name.
		addAttachment(attachment, attachment.getName());
	}
	
	/**
	 * Names and files are kept in parallel lists, and attachmentCount tracks their shared size.
	 */
	public void addAttachment(File attachment, String name) {
		if(null == attachmentNames) attachmentNames = new ArrayList();
		if(null == attachmentFiles) attachmentFiles = new ArrayList();
		attachmentNames.add(name);
		attachmentFiles.add(attachment);
		attachmentCount++;
	}
	
	private String getExtension(File f) {
		String name = f.getName();
		// Returns the last extension including the dot, so "a.tar.gz" gives ".gz"; a name with no
		// dot gives "".
		int offset = name.lastIndexOf('.');
		if(-1 != offset) {
			return name.substring(offset);
		} else {
			return "";
		}
	}
	
}
