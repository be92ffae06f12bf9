/*
 * Carries one outgoing message: the fixed fields from the source row, optional fields set
 * afterwards, and an ordered list of parts. The part counts and carrier checks are computed on
 * each call by scanning that list, so they reflect every part added up to that moment.
 */
package com.telvolin.magent.struct;

import java.io.File;
import java.util.ArrayList;

/**
 * One message to send and its parts.
 */
public class MMSSendStruct {
	private final String tranPr;
	private final String phone;
	private final String callback;
	private final String subject;
	private final String message;
	/**
	 * Optional fields start as empty strings; each setter stores whatever it is given, null
	 * included.
	 */
	private String extend = "";
	private String senderKey = "";
	private String tmplCd = "";
	private String button = "";
	private String title = "";
	private String tran_nation_code = "";
	/**
	 * Parts keep the order of the addContent calls, which is the order getContents shows.
	 */
	private final ArrayList<ContentInfo> contents = new ArrayList<ContentInfo>();

	public MMSSendStruct(String tranPr, String phone, String callback, String subject, String message) {
		this.tranPr = tranPr;
		this.phone = phone;
		this.callback = callback;
		this.subject = subject;
		this.message = message;
	}

	/**
	 * A part: type 0 text (its text in contentName when contentFile is null), 1 image, 2 audio,
	 * 3 video; svc 0 all carriers, 1 SKT, 2 KTF, 3 LGT.
	 */
	public static class ContentInfo {
		private final int type;
		private final String contentName;
		private final File contentFile;
		private final int svc;
		private final String contentSeq;

		/**
		 * Values are stored with no range check; a type outside 0 to 3 is counted by none of the
		 * four count getters.
		 */
		public ContentInfo(int type, String contentName, File contentFile, int svc, String contentSeq) {
			this.type = type;
			this.contentName = contentName;
			this.contentFile = contentFile;
			this.svc = svc;
			this.contentSeq = contentSeq;
		}

		public int getType() { return type; }
		public String getContentName() { return contentName; }
		public File getContentFile() { return contentFile; }
		public int getSvc() { return svc; }
		public String getContentSeq() { return contentSeq; }
	}

	public void addContent(ContentInfo info) {
		contents.add(info);
	}

	/**
	 * Returns the field itself, so changes made through it alter the counts and carrier checks.
	 */
	public ArrayList<ContentInfo> getContents() {
		return contents;
	}

	/**
	 * For example, parts of types 0, 1 and 1 give count(1) = 2 and count(3) = 0.
	 */
	private int count(int type) {
		int count = 0;
		for (ContentInfo info : contents) {
			if (info.getType() == type) count++;
		}
		return count;
	}

	public int getTextCnt() { return count(0); }
	public int getImgCnt() { return count(1); }
	public int getAudCnt() { return count(2); }
	public int getMpCnt() { return count(3); }

	/** True when some part is served to all carriers or to svc's carrier. */
	private boolean served(int svc) {
		for (ContentInfo info : contents) {
			// A part with svc 0 matches every carrier, so parts with svc 0 and 2 make all three
			// checks true; with no parts all three are false.
			if (info.getSvc() == 0 || info.getSvc() == svc) return true;
		}
		return false;
	}

	public boolean isSkt() { return served(1); }
	public boolean isKtf() { return served(2); }
	public boolean isLgt() { return served(3); }

	public String getTranPr() { return tranPr; }
	public String getPhone() { return phone; }
	public String getCallback() { return callback; }
	public String getSubject() { return subject; }
	public String getMessage() { return message; }
	public String getExtend() { return extend; }
	public void setExtend(String extend) { this.extend = extend; }
	public String getSenderKey() { return senderKey; }
	public void setSenderKey(String senderKey) { this.senderKey = senderKey; }
	public String getTmplCd() { return tmplCd; }
	public void setTmplCd(String tmplCd) { this.tmplCd = tmplCd; }
	public String getButton() { return button; }
	public void setButton(String button) { this.button = button; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getTran_nation_code() { return tran_nation_code; }
	public void setTran_nation_code(String tran_nation_code) { this.tran_nation_code = tran_nation_code; }
}
