/*
 * Speaks a line-based text protocol over one input/output stream pair. Outgoing frames start with
 * a "BEGIN ..." line, carry "NAME:value" lines and close with "END", and receive/receiveLine parse
 * replies of the same shape into a caller's map. auth logs in, ping checks the link, msgSend and
 * msgSendCrypt send one message with MIME-like content parts, and msgReport answers one incoming
 * report or ping frame. Each instance shares one ByteArrayOutputStream for building frames and for
 * parsing reply lines, and its base64 writer also feeds that buffer, so every public method is
 * synchronized on the instance. setStream must supply the streams before any exchange.
 */
package com.telvolin.magent.struct;

import com.telvolin.broker.event.DebugEchoEvent;
import com.telvolin.broker.io.IOUtil;
import com.telvolin.broker.lang.Constant;
import com.telvolin.broker.util.StringUtils;
import com.telvolin.broker.util.encode.AESEncryption;
import com.telvolin.broker.util.encode.BASE64EncodeOutputStream;
import com.telvolin.magent.AuthFailException;
import com.telvolin.magent.MessageResource;
import com.telvolin.magent.MtsException;
import com.telvolin.magent.ProtocolInvalidException;
import com.telvolin.magent.config.MagentConfig;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

import org.apache.log4j.Logger;

public class MMSProtocolController {
    /**
     * Supplies the localized texts for the exceptions thrown here and for the per-message ack log
     * line.
     */
    private static final MessageResource resource = MessageResource.getResource(MMSProtocolController.class);

    /**
     * logger_send gets each outgoing message at debug and the ack summary at info. comm gets wire
     * traces, and those are written only while DebugEchoEvent.isEnable() is true.
     */
    private static final Logger logger_send, comm;
    static {
        logger_send = Logger.getLogger("mms_send");
        comm = Logger.getLogger("mms.comm.debug");
    }

    /**
     * Returns a new object on every call, so each caller gets its own buffer, base64 writer and
     * stream slots. The constructor is private, so this is the only way to get one.
     */
    public static final MMSProtocolController getInstance() {
        return new MMSProtocolController();
    }

    /**
     * Holds one outgoing frame or one incoming line at a time. receiveLine resets it, so a frame
     * built here must be written to out before receive is called.
     */
    final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    /**
     * Base64 writer whose output lands in buffer. Anything written through it appears in buffer
     * after whatever was written to buffer directly, which lets a field's encoded value sit
     * between its "NAME:" and its line end.
     */
    final BASE64EncodeOutputStream encode = BASE64EncodeOutputStream.getInstance(
           buffer, 200);
    /**
     * These stay null until setStream runs, and every exchange method reads or writes them.
     */
    InputStream in = null;
    OutputStream out = null;
    /**
     * Writes to out and puts "MDATA:" before each line. msgSend uses it to send content parts.
     */
    final HeadAppendOutputStream hos = new HeadAppendOutputStream();

    /**
     * Each index selects the field name in BYTES_ARRAY and ARRAY_STRING_INDEX, so the numbering
     * must follow the add order in the static block below. For example, 9 (KEY) is the tenth add,
     * ARRAY_KEY.
     */
    public static final short SHORT_IDX_AUDCNT = 0;
    public static final short SHORT_IDX_BCASTCNT = 1;
    public static final short SHORT_IDX_BCASTDATA = 2;
    public static final short SHORT_IDX_CODE = 3;
    public static final short SHORT_IDX_CONTENTCNT = 4;
    public static final short SHORT_IDX_DESC = 5;
    public static final short SHORT_IDX_EXTEND = 6;
    public static final short SHORT_IDX_ID = 7;
    public static final short SHORT_IDX_IMGCNT = 8;
    public static final short SHORT_IDX_KEY = 9;
    public static final short SHORT_IDX_MDATA = 10;
    public static final short SHORT_IDX_MPCNT = 11;
    public static final short SHORT_IDX_PASSWORD = 12;
    public static final short SHORT_IDX_PKTFYN = 13;
    public static final short SHORT_IDX_PLGTYN = 14;
    public static final short SHORT_IDX_PSKTYN = 15;
    public static final short SHORT_IDX_RECEIVER = 16;
    public static final short SHORT_IDX_REPORT = 17;
    public static final short SHORT_IDX_SENDER = 18;
    public static final short SHORT_IDX_SUBJECT = 19;
    public static final short SHORT_IDX_TEXTCNT = 20;
    public static final short SHORT_IDX_TIME = 21;
    public static final short SHORT_IDX_VERSION = 22;
    public static final short SHORT_IDX_SENDER_KEY = 23;
    public static final short SHORT_IDX_TMPL_CD = 24;
    public static final short SHORT_IDX_MSG_ORG_SIZE = 25;
    public static final short SHORT_IDX_PHONE_SIZE = 26;
    public static final short SHORT_IDX_BUTTON = 27;
    public static final short SHORT_IDX_TITLE = 28;
    public static final short SHORT_IDX_NATION_CODE = 29;
    /**
     * Equals the number of field indexes, 0 through 29.
     */
    public static final int INDEX_LENGTH = 30;

    /**
     * Besides naming outgoing fields, these are the map keys under which receiveLine stores reply
     * fields, after trimming them. Callers use them that way, for example map.get(STR_IDX_CODE).
     */
    public static final String STR_IDX_AUDCNT = "AUDCNT";
    public static final String STR_IDX_BCASTCNT = "BCASTCNT";
    public static final String STR_IDX_BCASTDATA = "BCASTDATA";
    public static final String STR_IDX_CODE = "CODE";
    public static final String STR_IDX_CONTENTCNT = "CONTENTCNT";
    public static final String STR_IDX_DESC = "DESC";
    public static final String STR_IDX_EXTEND = "EXTEND";
    public static final String STR_IDX_ID = "ID";
    public static final String STR_IDX_IMGCNT = "IMGCNT";
    public static final String STR_IDX_KEY = "KEY";
    /**
     * This one ends in a colon. ARRAY_MDATA is the line prefix that HeadAppendOutputStream writes.
     */
    public static final String STR_IDX_MDATA = "MDATA:";
    public static final String STR_IDX_MPCNT = "MPCNT";
    public static final String STR_IDX_PASSWORD = "PASSWORD";
    public static final String STR_IDX_PKTFYN = "PKTFYN";
    public static final String STR_IDX_PLGTYN = "PLGTYN";
    public static final String STR_IDX_PSKTYN = "PSKTYN";
    public static final String STR_IDX_RECEIVER = "RECEIVER";
    public static final String STR_IDX_REPORT = "REPORT";
    public static final String STR_IDX_SENDER = "SENDER";
    public static final String STR_IDX_SUBJECT = "SUBJECT";
    public static final String STR_IDX_TEXTCNT = "TEXTCNT";
    public static final String STR_IDX_TIME = "TIME";
    public static final String STR_IDX_VERSION = "VERSION";
    public static final String STR_IDX_SENDERKEY = "SENDERKEY";
    public static final String STR_IDX_TMPLCD = "TMPLCD";
    public static final String STR_IDX_MSGORGSIZE = "MSGORGSIZE";
    public static final String STR_IDX_PHONESIZE = "PHONESIZE";
    public static final String STR_IDX_BUTTON = "BUTTON";
    public static final String STR_IDX_TITLE = "TITLE";
    public static final String STR_IDX_NATION_CODE = "NATIONCODE";


    /**
     * Each name is encoded with the platform default charset, and send writes these bytes as the
     * field label.
     */
    public static final byte[] ARRAY_AUDCNT = STR_IDX_AUDCNT.getBytes();
    public static final byte[] ARRAY_BCASTCNT = STR_IDX_BCASTCNT.getBytes();
    public static final byte[] ARRAY_BCASTDATA = STR_IDX_BCASTDATA.getBytes();
    public static final byte[] ARRAY_CODE = STR_IDX_CODE.getBytes();
    public static final byte[] ARRAY_CONTENTCNT = STR_IDX_CONTENTCNT.getBytes();
    public static final byte[] ARRAY_DESC = STR_IDX_DESC.getBytes();
    public static final byte[] ARRAY_EXTEND = STR_IDX_EXTEND.getBytes();
    public static final byte[] ARRAY_ID = STR_IDX_ID.getBytes();
    public static final byte[] ARRAY_IMGCNT = STR_IDX_IMGCNT.getBytes();
    public static final byte[] ARRAY_KEY = STR_IDX_KEY.getBytes();
    public static final byte[] ARRAY_MDATA = STR_IDX_MDATA.getBytes();
    public static final byte[] ARRAY_MPCNT = STR_IDX_MPCNT.getBytes();
    public static final byte[] ARRAY_PASSWORD = STR_IDX_PASSWORD.getBytes();
    public static final byte[] ARRAY_PKTFYN = STR_IDX_PKTFYN.getBytes();
    public static final byte[] ARRAY_PLGTYN = STR_IDX_PLGTYN.getBytes();
    public static final byte[] ARRAY_PSKTYN = STR_IDX_PSKTYN.getBytes();
    public static final byte[] ARRAY_RECEIVER = STR_IDX_RECEIVER.getBytes();
    public static final byte[] ARRAY_REPORT = STR_IDX_REPORT.getBytes();
    public static final byte[] ARRAY_SENDER = STR_IDX_SENDER.getBytes();
    public static final byte[] ARRAY_SUBJECT = STR_IDX_SUBJECT.getBytes();
    public static final byte[] ARRAY_TEXTCNT = STR_IDX_TEXTCNT.getBytes();
    public static final byte[] ARRAY_TIME = STR_IDX_TIME.getBytes();
    public static final byte[] ARRAY_VERSION = STR_IDX_VERSION.getBytes();
    public static final byte[] ARRAY_SENDERKEY = STR_IDX_SENDERKEY.getBytes();
    public static final byte[] ARRAY_TMPLCD = STR_IDX_TMPLCD.getBytes();
    public static final byte[] ARRAY_MSGORGSIZE = STR_IDX_MSGORGSIZE.getBytes();
    public static final byte[] ARRAY_PHONESIZE = STR_IDX_PHONESIZE.getBytes();
    public static final byte[] ARRAY_BUTTON = STR_IDX_BUTTON.getBytes();
    public static final byte[] ARRAY_TITLE = STR_IDX_TITLE.getBytes();
    public static final byte[] ARRAY_NATION_CODE = STR_IDX_NATION_CODE.getBytes();

    /**
     * Listed in the same order as the SHORT_IDX values, so ARRAY_STRING_INDEX[SHORT_IDX_X] is the
     * name of X.
     */
    public static final String[] ARRAY_STRING_INDEX = new String[] {
        STR_IDX_AUDCNT, STR_IDX_BCASTCNT, STR_IDX_BCASTDATA, STR_IDX_CODE, STR_IDX_CONTENTCNT,
        STR_IDX_DESC, STR_IDX_EXTEND, STR_IDX_ID, STR_IDX_IMGCNT, STR_IDX_KEY,
        STR_IDX_MDATA, STR_IDX_MPCNT, STR_IDX_PASSWORD, STR_IDX_PKTFYN, STR_IDX_PLGTYN,
        STR_IDX_PSKTYN, STR_IDX_RECEIVER, STR_IDX_REPORT, STR_IDX_SENDER, STR_IDX_SUBJECT,
        STR_IDX_TEXTCNT, STR_IDX_TIME, STR_IDX_VERSION, STR_IDX_SENDERKEY, STR_IDX_TMPLCD,
        STR_IDX_MSGORGSIZE, STR_IDX_PHONESIZE, STR_IDX_BUTTON, STR_IDX_TITLE, STR_IDX_NATION_CODE
    };

    /**
     * Filled once, in index order, by the static block. The send overloads and makeCodeValueMsg
     * look names up here, and an index outside 0..29 throws IndexOutOfBoundsException.
     */
    public static final ArrayList<byte[]> BYTES_ARRAY = new ArrayList<>();

    static {

        BYTES_ARRAY.add(ARRAY_AUDCNT);
        BYTES_ARRAY.add(ARRAY_BCASTCNT);
        BYTES_ARRAY.add(ARRAY_BCASTDATA);
        BYTES_ARRAY.add(ARRAY_CODE);
        BYTES_ARRAY.add(ARRAY_CONTENTCNT);
        BYTES_ARRAY.add(ARRAY_DESC);
        BYTES_ARRAY.add(ARRAY_EXTEND);
        BYTES_ARRAY.add(ARRAY_ID);
        BYTES_ARRAY.add(ARRAY_IMGCNT);
        BYTES_ARRAY.add(ARRAY_KEY);
        BYTES_ARRAY.add(ARRAY_MDATA);
        BYTES_ARRAY.add(ARRAY_MPCNT);
        BYTES_ARRAY.add(ARRAY_PASSWORD);
        BYTES_ARRAY.add(ARRAY_PKTFYN);
        BYTES_ARRAY.add(ARRAY_PLGTYN);
        BYTES_ARRAY.add(ARRAY_PSKTYN);
        BYTES_ARRAY.add(ARRAY_RECEIVER);
        BYTES_ARRAY.add(ARRAY_REPORT);
        BYTES_ARRAY.add(ARRAY_SENDER);
        BYTES_ARRAY.add(ARRAY_SUBJECT);
        BYTES_ARRAY.add(ARRAY_TEXTCNT);
        BYTES_ARRAY.add(ARRAY_TIME);
        BYTES_ARRAY.add(ARRAY_VERSION);
        BYTES_ARRAY.add(ARRAY_SENDERKEY);
        BYTES_ARRAY.add(ARRAY_TMPLCD);
        BYTES_ARRAY.add(ARRAY_MSGORGSIZE);
        BYTES_ARRAY.add(ARRAY_PHONESIZE);
        BYTES_ARRAY.add(ARRAY_BUTTON);
        BYTES_ARRAY.add(ARRAY_TITLE);
        BYTES_ARRAY.add(ARRAY_NATION_CODE);
    }

    /**
     * These hold only the opening line of a frame. The caller appends the field lines and
     * MMS_COMMAND_END.
     */
    public static final byte[] MMS_LOGIN_COMMAND = "BEGIN CONNECT\r\n".getBytes();

    public static final byte[] MMS_SEND_COMMAND = "BEGIN MMSSEND\r\n".getBytes();

    /**
     * This is a whole frame, so ping writes it as is without adding fields or END.
     */
    public static final byte[] MMS_PING_COMMAND =
        "BEGIN PING\r\nKEY:PING REQ\r\nEND\r\n".getBytes();

    public static final byte[] MMS_PONG_COMMAND = "BEGIN PONG\r\n".getBytes();

    public static final byte[] MMS_ACK_COMMAND = "BEGIN ACK\r\n".getBytes();

    /**
     * Closes a report ack: a fixed CODE line and then END.
     */
    public static final byte[] MMS_REPORT_ACK_END = "CODE:100\r\nEND\r\n".getBytes();

    public static final byte[] MMS_COMMAND_END = "END\r\n".getBytes();

    /**
     * Sits in front of the first content part. BOUNDARY below is "--" followed by the boundary
     * declared here, and BOUNDARY plus BOUNDARY_APPEND forms the closing delimiter.
     */
    public static final byte[] BODY_START
        = ("MIME-Version: a_1.1\r\nContent-Type: multipart/mixed;"
            + "boundary=\"----=_NextPart_000_0049_01C851E9.827BA430\"\r\n\r\n")
                .getBytes();

    public static final byte[] BOUNDARY
        = "------=_NextPart_000_0049_01C851E9.827BA430".getBytes();

    public static final byte[] BOUNDARY_APPEND
        = "--".getBytes();

    public static final byte[] MDATA = "BEGIN PONG".getBytes();

    /**
     * Plain base64 part header. The aes_base64 form below is used by contentsToStream only when
     * AES is on.
     */
    public static final byte[] CONTENT_ENCODING
        = "Content-Transfer-Encoding: base64\r\n".getBytes();

    public static final byte[] CONTENT_ENCODING_AES
        = "Content-Transfer-Encoding: aes_base64\r\n".getBytes();

    /**
     * Label prefixes. contentsToStream and contentsToString follow them with a value chosen by
     * getSvc or with getContentSeq.
     */
    public static final byte[] CONTENT_SVC
        = "Content-Svc: ".getBytes();

    public static final byte[] CONTENT_SEQ
        = "Content-Seq: ".getBytes();

    private MMSProtocolController() {
    }

    /**
     * Must run before auth, ping, msgSend, msgSendCrypt or msgReport. It replaces the streams for
     * all later calls on this instance.
     */
    public final void setStream(InputStream inStream, OutputStream outStream) {
        in = inStream;
        out = outStream;
    }

    /**
     * Sends one CONNECT frame made of ID, PASSWORD, REPORT and VERSION, then reads a single reply
     * frame into map. The login passes only if its CODE equals "100" ignoring case. Any other code
     * throws AuthFailException, whose text includes DESC or "NO DESC".
     */
    public final synchronized void auth(AuthStruct auth, Map<String, String> map, boolean send) throws IOException {
        byte[] id = auth.getId();
        byte[] pass = auth.getPass();
        byte[] ver = auth.getVer();
        // Clears whatever the last exchange left in the shared buffer, so the frame starts with
        // the CONNECT line.
        buffer.reset();
        buffer.write(MMS_LOGIN_COMMAND);
        send(buffer, SHORT_IDX_ID, id);
        send(buffer, SHORT_IDX_PASSWORD, pass);
        // REPORT is 'N' when send is true and 'Y' otherwise, written as one byte through the char
        // overload.
        send(buffer, SHORT_IDX_REPORT, send ? 'N' : 'Y');
        send(buffer, SHORT_IDX_VERSION, ver);
        buffer.write(MMS_COMMAND_END);
        if (DebugEchoEvent.isEnable()) {
            // the password line is masked in the debug output
            comm.debug(">>" + buffer.toString().replaceAll("(?m)^PASSWORD:.*$", "PASSWORD:****"));
        }
        // The whole frame goes out in one write. This must happen before receive, because
        // receiveLine resets buffer.
        buffer.writeTo(out);
        out.flush();

        // receive does not clear the map, so clearing it here keeps fields from an earlier reply
        // out of the code check.
        map.clear();
        receive(map, 0, 0);
        String authCode = map.get(STR_IDX_CODE);
        if (!authCode.equalsIgnoreCase("100")) {
            String authDesc = map.get(STR_IDX_DESC);
            throw new AuthFailException(resource.getBundle("auth.protocol.error",
                authCode, (authDesc == null ? "NO DESC" : authDesc)));
        }
    }

    /**
     * Writes the fixed PING frame and then waits for one reply frame. The reply's KEY is only
     * traced, and any well-formed frame ending in END is accepted.
     */
    public final synchronized void ping(Map<String, String> map) throws IOException {
        if (DebugEchoEvent.isEnable()) {
            comm.debug(">>" + new String(MMS_PING_COMMAND));
        }
        out.write(MMS_PING_COMMAND);
        out.flush();

        map.clear();
        // count and interval are 0, so the first end-of-stream read while waiting throws
        // EOFException.
        receive(map, 0, 0);
        if (DebugEchoEvent.isEnable()) {
            String key = map.get(STR_IDX_KEY);
            comm.debug("receve key:" + key);
        }
    }

    /**
     * Sends the header block, then the MIME-like body, then END, and then reads one ack frame into
     * map. count and interval set how many end-of-stream reads receiveLine tolerates and how long
     * it sleeps after each. The ack's KEY, CODE and DESC are logged together with the send time
     * and the total round-trip time in milliseconds.
     */
    public final synchronized void msgSend(MMSSendStruct struct, Map<String, String> map, int count, long interval)
    throws Exception {
        buffer.reset();
        String tran_pr = struct.getTranPr();
        if (DebugEchoEvent.isEnable()) {
            comm.debug("send ready >> " + tran_pr);
        }
        ArrayList<MMSSendStruct.ContentInfo> contents = struct.getContents();
        long startTime = System.currentTimeMillis();
        // AES mode is on only when the mms.encryptType setting equals "aes_base64" ignoring case.
        // When the setting is missing, the default "false" turns it off.
        boolean bAESEncryption = MagentConfig.getProperty("mms.encryptType","false").equalsIgnoreCase("aes_base64");

        // Opens the header block in buffer. The fields are written in a fixed order, and a blank
        // line ends the block.
        buffer.write(MMS_SEND_COMMAND);
        send(buffer, SHORT_IDX_KEY, struct.getTranPr());
        send(buffer, SHORT_IDX_EXTEND, struct.getExtend());
        send(buffer, SHORT_IDX_SUBJECT, struct.getSubject());

        String tmpPhone = struct.getPhone();
        String tmpCallback = PhoneNumber.filter(struct.getCallback());

        // The receiver is cut to its first 12 characters, and so is the sender's
        // PhoneNumber.filter result.
        if(struct.getPhone().length() > 12) {
            tmpPhone = struct.getPhone().substring(0,12);
        }
        if(PhoneNumber.filter(struct.getCallback()).length() > 12) {
            tmpCallback = tmpCallback.substring(0,12);
        }

        // With AES on, the receiver value is encrypted and written base64 through encode, which
        // lands in buffer between "RECEIVER:" and the line end. Otherwise it goes out as plain
        // bytes.
        send(buffer, SHORT_IDX_RECEIVER, tmpPhone, bAESEncryption ? encode : null);
        send(buffer, SHORT_IDX_SENDER, tmpCallback);
        send(buffer, SHORT_IDX_CONTENTCNT, String.valueOf(contents.size()));
        send(buffer, SHORT_IDX_PSKTYN, (struct.isSkt() ? "Y" : "N"));
        send(buffer, SHORT_IDX_PKTFYN, (struct.isKtf() ? "Y" : "N"));
        send(buffer, SHORT_IDX_PLGTYN, (struct.isLgt() ? "Y" : "N"));
        send(buffer, SHORT_IDX_TEXTCNT, String.valueOf(struct.getTextCnt()));
        send(buffer, SHORT_IDX_IMGCNT, String.valueOf(struct.getImgCnt()));
        send(buffer, SHORT_IDX_AUDCNT, String.valueOf(struct.getAudCnt()));
        send(buffer, SHORT_IDX_MPCNT, String.valueOf(struct.getMpCnt()));
        // BCASTCNT is always sent as "0".
        send(buffer, SHORT_IDX_BCASTCNT, String.valueOf(0));
        send(buffer, SHORT_IDX_SENDER_KEY, String.valueOf(struct.getSenderKey()));
        send(buffer, SHORT_IDX_TMPL_CD, String.valueOf(struct.getTmplCd()));

        // In AES mode two extra fields give the byte lengths of the whole message and of the whole
        // phone number before the 12-character cut. For example, a 13-character ASCII phone gives
        // PHONESIZE 13 even though RECEIVER holds 12 characters.
        if (bAESEncryption) {
            send(buffer,SHORT_IDX_MSG_ORG_SIZE, String.valueOf(MagentConfig.getBytes(struct.getMessage()).length));
            send(buffer,SHORT_IDX_PHONE_SIZE, String.valueOf(MagentConfig.getBytes(struct.getPhone()).length));
        }

        send(buffer,SHORT_IDX_BUTTON, struct.getButton());
        send(buffer,SHORT_IDX_TITLE, struct.getTitle());
        send(buffer,SHORT_IDX_NATION_CODE, struct.getTran_nation_code());


        // The extra line end after the last field leaves an empty line, which closes the header
        // block.
        buffer.write(Constant.NEW_LINE_BYTES);
        if (DebugEchoEvent.isEnable()) {
            comm.debug(">>" + buffer.toString());
        }
        logger_send.debug(buffer.toString());


        // The header block goes out on its own before the body is built, because the body reuses
        // buffer.
        buffer.writeTo(out);
        out.flush();

        if (DebugEchoEvent.isEnable()) {
            comm.debug(">>" + buffer.toString());
        }

        buffer.reset();
        // BODY_START stays in buffer and goes out with the first part. If contents is empty, it
        // goes out instead with the closing boundary below.
        buffer.write(BODY_START);

        // each content part, prefixed line by line with MDATA:
        for (int i = 0; i < contents.size(); i++) {
            MMSSendStruct.ContentInfo info = contents.get(i);
            contentsToStream(info, buffer, encode, bAESEncryption);

            // Resetting hos makes the first byte of this chunk get an "MDATA:" prefix. writeTo
            // feeds hos one byte at a time, because hos overrides only write(int).
            hos.reset();
            buffer.writeTo(hos);
            out.flush();
            if (DebugEchoEvent.isEnable()) {
                comm.debug(">HEAD>" + buffer.toString());
            }
            logger_send.debug(buffer.toString());
            // Emptied so the next part starts on its own, since contentsToStream appends to what
            // is already in the stream.
            buffer.reset();
        }

        // The closing delimiter is BOUNDARY then "--", for example "------=_NextPart...A430--",
        // followed by a line end.
        buffer.write(BOUNDARY);
        buffer.write(BOUNDARY_APPEND);
        buffer.write(Constant.NEW_LINE_BYTES);

        hos.reset();
        buffer.writeTo(hos);
        if (DebugEchoEvent.isEnable()) {
            comm.debug(">HEAD>" + buffer.toString());
        }
        logger_send.debug(buffer.toString());

        buffer.reset();

        // These go to out directly, so unlike the body lines they carry no "MDATA:" prefix.
        out.write(Constant.NEW_LINE_BYTES);
        out.write(MMS_COMMAND_END);
        out.flush();

        // Milliseconds from startTime to the moment END was flushed.
        String delaySend = String.valueOf(System.currentTimeMillis() - startTime);
        if (DebugEchoEvent.isEnable()) {
            comm.debug(">>" + new String(MMS_COMMAND_END));
            comm.debug("send complete >> " + tran_pr + "/" + delaySend);
        }

        // map is not cleared first. Fields absent from the ack keep any value an earlier call
        // left, and the same keys are overwritten.
        receive(map, count, interval);
        String delayReceive = String.valueOf(System.currentTimeMillis() - startTime);
        String key = StringUtils.trim(map.get(STR_IDX_KEY));
        String code = StringUtils.trim(map.get(STR_IDX_CODE));
        String desc = StringUtils.trim(map.get(STR_IDX_DESC));
        logger_send.info(resource.getBundle("msg.send.ack",
            tran_pr, key, code, desc, delaySend, delayReceive));
        if (DebugEchoEvent.isEnable()) {
            comm.debug("act complete >> " + tran_pr + "/" + delayReceive);
        }
    }

    /**
     * Sends the opening command line, then a line with the payload's byte count, then the whole
     * payload AES-encrypted and base64-encoded, then END. Unlike msgSend, all header fields and
     * content parts are built as one String before anything is encrypted. The ack is read and
     * logged as in msgSend.
     */
    public final synchronized void msgSendCrypt(MMSSendStruct struct, Map<String, String> map, int count, long interval)
    throws Exception {
        buffer.reset();
        String tran_pr = struct.getTranPr();
        if (DebugEchoEvent.isEnable()) {
            comm.debug("Crypt send ready >> " + tran_pr);
        }
        ArrayList<MMSSendStruct.ContentInfo> contents = struct.getContents();
        long startTime = System.currentTimeMillis();
        String keyValue = "";

        // The command line is written and flushed on its own, ahead of the size line and the
        // encrypted payload.
        buffer.write(MMS_SEND_COMMAND);

        buffer.writeTo(out);
        buffer.reset();
        out.flush();

        // Each call adds one "NAME:value" line. With string concatenation a null value becomes the
        // text "null", while send writes an empty value.
        keyValue += makeCodeValueMsg(SHORT_IDX_KEY, struct.getTranPr());
        keyValue += makeCodeValueMsg(SHORT_IDX_EXTEND, struct.getExtend());
        keyValue += makeCodeValueMsg(SHORT_IDX_SUBJECT, struct.getSubject());

        String tmpPhone = struct.getPhone();
        String tmpCallback = PhoneNumber.filter(struct.getCallback());

        if(struct.getPhone().length() > 12) {
            tmpPhone = struct.getPhone().substring(0,12);
        }
        if(PhoneNumber.filter(struct.getCallback()).length() > 12) {
            tmpCallback = tmpCallback.substring(0,12);
        }

        keyValue += makeCodeValueMsg(SHORT_IDX_RECEIVER, tmpPhone);
        keyValue += makeCodeValueMsg(SHORT_IDX_SENDER, tmpCallback);

        keyValue += makeCodeValueMsg(SHORT_IDX_CONTENTCNT, String.valueOf(contents.size()));
        keyValue += makeCodeValueMsg(SHORT_IDX_TEXTCNT, String.valueOf(struct.getTextCnt()));
        keyValue += makeCodeValueMsg(SHORT_IDX_BCASTCNT, String.valueOf(0));
        keyValue += makeCodeValueMsg(SHORT_IDX_SENDER_KEY, struct.getSenderKey());
        keyValue += makeCodeValueMsg(SHORT_IDX_TMPL_CD, struct.getTmplCd());

        keyValue += makeCodeValueMsg(SHORT_IDX_BUTTON, struct.getButton());
        keyValue += makeCodeValueMsg(SHORT_IDX_TITLE, struct.getTitle());
        keyValue += makeCodeValueMsg(SHORT_IDX_NATION_CODE, struct.getTran_nation_code());



        // An empty line ends the header fields inside the plaintext.
        keyValue += new String(Constant.NEW_LINE_BYTES);

        String contentString = "";
        contentString += new String(BODY_START);

        for (int i = 0; i < contents.size(); i++) {
            MMSSendStruct.ContentInfo info = contents.get(i);
            // The false flag makes contentsToString send text parts as plain text and use the
            // plain base64 header. Parts sent as base64 are still collected through encode into
            // buffer.
            contentString += contentsToString(info, buffer, encode, false);
        }

        contentString += new String(BOUNDARY);
        contentString += new String(BOUNDARY_APPEND);
        contentString += new String(Constant.NEW_LINE_BYTES);
        // Only the body lines get "MDATA:". The header fields in keyValue are joined to it
        // unprefixed.
        contentString = setMdata(contentString);

        logger_send.debug("contentString[" + contentString + "]");

        String rawMsg = keyValue + contentString;
        // The byte count of the plaintext in the default charset, zero-padded to at least eight
        // digits. For example, 1234 bytes gives "00001234".
        String rawMsgSize = String.format("%08d",rawMsg.getBytes().length);

        buffer.write(rawMsgSize.getBytes());
        buffer.write(Constant.NEW_LINE_BYTES);

        buffer.writeTo(out);
        out.flush();

        buffer.reset();

        logger_send.debug("[" + rawMsg + "]");

        // Encrypts the full plaintext, headers and body. The ciphertext is then base64-written
        // through encode into the freshly emptied buffer.
        byte[] aesData = new AESEncryption().encrypt(rawMsg);
        encode.reset();
        encode.write(aesData);
        encode.flush();

        logger_send.debug(buffer.toString());
        buffer.writeTo(out);

        // A line end after the base64 block, then END, both written unencrypted.
        out.write(Constant.NEW_LINE_BYTES);
        out.write(MMS_COMMAND_END);
        out.flush();
        buffer.reset();

        String delaySend = String.valueOf(System.currentTimeMillis() - startTime);
        if (DebugEchoEvent.isEnable()) {
            comm.debug(">>" + new String(MMS_COMMAND_END));
            comm.debug("send complete >> " + tran_pr + "/" + delaySend);
        }

        // As in msgSend, map is not cleared before the ack is read.
        receive(map, count, interval);
        String delayReceive = String.valueOf(System.currentTimeMillis() - startTime);
        String key = StringUtils.trim(map.get(STR_IDX_KEY));
        String code = StringUtils.trim(map.get(STR_IDX_CODE));
        String desc = StringUtils.trim(map.get(STR_IDX_DESC));
        logger_send.info(resource.getBundle("msg.send.ack",
            tran_pr, key, code, desc, delaySend, delayReceive));
        if (DebugEchoEvent.isEnable()) {
            comm.debug("act complete >> " + tran_pr + "/" + delayReceive);
        }
    }

    /**
     * Reads exactly one frame from the peer. A REPORT frame is acked with its own KEY plus
     * CODE:100 and returns true, with the report fields left in map for the caller. A PING frame
     * is answered with a PONG carrying the same KEY and returns false. Any other command throws
     * ProtocolInvalidException.
     */
    public synchronized boolean msgReport(
        final MMSReportBuffer result, Map<String, String> map, int count, long interval)
    throws Exception {
        map.clear();
        // The command text is the frame's first line, which has no colon, for example "BEGIN
        // REPORT". It is compared ignoring case.
        String command = receive(map, count, interval);
        if (command.equalsIgnoreCase("BEGIN REPORT")) {
            String key = map.get(STR_IDX_KEY);
            buffer.reset();
            buffer.write(MMS_ACK_COMMAND);
            // Echoing the received KEY ties this ack to the report it answers. A report without
            // KEY gets an empty "KEY:" line.
            send(buffer, SHORT_IDX_KEY, key);
            buffer.write(MMS_REPORT_ACK_END);
            if (DebugEchoEvent.isEnable()) {
                comm.debug(">>" + buffer.toString());
            }
            buffer.writeTo(out);
            out.flush();
            return true;
        } else if (command.equalsIgnoreCase("BEGIN PING")) {
            String key = map.get(STR_IDX_KEY);
            buffer.reset();
            buffer.write(MMS_PONG_COMMAND);
            send(buffer, SHORT_IDX_KEY, key);
            buffer.write(MMS_COMMAND_END);
            if (DebugEchoEvent.isEnable()) {
                comm.debug(">>" + buffer.toString());
            }
            buffer.writeTo(out);
            out.flush();
            return false;
        } else {
            // This covers any first line other than the two above, so no reply is written.
            throw new ProtocolInvalidException(resource.getBundle("invalid.report.command", command));
        }
    }

    /**
     * Appends one content part to stream: a boundary line, a type-specific header, the encoding,
     * service and sequence headers, a blank line, then the body written through base64. The
     * callers pass a base64 writer that writes into the same stream, which places the body after
     * the headers. Type and service must each be 0 to 3, and any other value throws MtsException.
     * A type error is raised before any body is written, but after the boundary line is already in
     * stream.
     */
    static final void contentsToStream(
        MMSSendStruct.ContentInfo info, ByteArrayOutputStream stream, BASE64EncodeOutputStream base64, boolean bAESEncryption
    )
    throws Exception
    {
        // part boundary
        stream.write(BOUNDARY);
        stream.write( Constant.NEW_LINE_BYTES );

        // header
        switch(info.getType()) {

            // Text parts use the configured header. Types 1 to 3 wrap the content name between a
            // fixed header and a fixed tail.
            case 0:
                stream.write(MagentConfig.getHeaderType());
                break;

            case 1:
                stream.write( MimeTypeConfig.IMG_HEADER_ARRAYS );
                stream.write( MagentConfig.getBytes(info.getContentName()) );
                stream.write( MimeTypeConfig.IMG_TAIL_ARRAYS );
                break;
            case 2:
                stream.write( MimeTypeConfig.SND_HEADER_ARRAYS );
                stream.write( MagentConfig.getBytes(info.getContentName()) );
                stream.write( MimeTypeConfig.SND_TAIL_ARRAYS );
                break;
            case 3:
                stream.write( MimeTypeConfig.MP_HEADER_ARRAYS );
                stream.write( MagentConfig.getBytes(info.getContentName()) );
                stream.write( MimeTypeConfig.MP_TAIL_ARRAYS );
                break;
            default:
                throw new MtsException(resource.getBundle("unknown.content.type",
                    String.valueOf(info.getType())));
        }
        // The encoding header has to match how the body below is produced.
        stream.write(bAESEncryption ? CONTENT_ENCODING_AES : CONTENT_ENCODING);
        stream.write( CONTENT_SVC );

        switch( info.getSvc() ) {

            // getSvc selects which fixed value follows "Content-Svc: ".
            case 0:
                stream.write( MimeTypeConfig.ALL_ARRAYS );
                break;

            case 1:
                stream.write( MimeTypeConfig.SKT_ARRAYS );
                break;
            case 2:
                stream.write( MimeTypeConfig.KTF_ARRAYS );
                break;
            case 3:
                stream.write( MimeTypeConfig.LGT_ARRAYS );
                break;
            default:
                throw new MtsException(resource.getBundle("unknown.svc.type",
                    String.valueOf(info.getSvc())));
        }
        // The sequence value ends with ';', and two line ends follow: one ends the header line and
        // the other leaves the empty line that closes the part header.
        stream.write( CONTENT_SEQ );
        stream.write( info.getContentSeq().getBytes() );
        stream.write( ';' );
        stream.write( Constant.NEW_LINE_BYTES );
        stream.write( Constant.NEW_LINE_BYTES );

        stream.flush();

        // content
        base64.reset();

        // The body comes from a file when getContentFile is set. Otherwise the content name's
        // bytes are the content.
        switch( info.getType() ) {
            case 0:
                if(info.getContentFile() == null) {
                    // Only inline text is AES-encrypted before base64. Text from a file and types
                    // 1 to 3 get base64 alone.
                    if(bAESEncryption) {
                        byte[] aesData = new AESEncryption().encrypt(info.getContentName());
                        base64.write(aesData);
                    } else {
                        base64.write( MagentConfig.getBytes(info.getContentName()) );
                    }
                }else {
                    // The file's bytes are streamed into the base64 writer, so the file is never
                    // loaded here as a whole.
                    IOUtil.transferFileToStream(info.getContentFile(), base64);
                }
                break;

            case 1:
            case 2:
            case 3:
                if(info.getContentFile() == null) {
                    base64.write( MagentConfig.getBytes(info.getContentName()) );
                }else {
                    IOUtil.transferFileToStream(info.getContentFile(), base64);
                }
                break;
            default:
                throw new MtsException(resource.getBundle("unknown.content.type",
                    String.valueOf(info.getType())));
        }
        // The flush pushes any pending encoded output into stream before the closing line ends.
        base64.flush();
        // Two line ends after the body separate this part from the next boundary line.
        stream.write( Constant.NEW_LINE_BYTES );
        stream.write( Constant.NEW_LINE_BYTES );
    }

    /**
     * Builds the same part layout as contentsToStream, but as a String, and always with the plain
     * base64 header. Inline text without AES is placed in the String directly, with each CRLF
     * turned into LF. Other bodies go through base64 into stream, are copied into the result, and
     * stream is then emptied.
     */
    String contentsToString(
         MMSSendStruct.ContentInfo info, ByteArrayOutputStream stream, BASE64EncodeOutputStream base64, boolean bAESEncryption
    )
    throws Exception
    {
        String rawContents = "";
        // part boundary
        rawContents += new String(BOUNDARY);
        rawContents += new String(Constant.NEW_LINE_BYTES);

        // header
        switch(info.getType()) {

            case 0:
                // The header bytes and the content name are joined with the default charset, which
                // contentsToStream does not use for the name.
                rawContents += new String(MagentConfig.getHeaderType());
                break;

            case 1:
               rawContents += new String( MimeTypeConfig.IMG_HEADER_ARRAYS );
               rawContents += info.getContentName();
               rawContents += new String( MimeTypeConfig.IMG_TAIL_ARRAYS );
               break;

            case 2:
               rawContents += new String( MimeTypeConfig.SND_HEADER_ARRAYS );
               rawContents += info.getContentName();
               rawContents += new String( MimeTypeConfig.SND_TAIL_ARRAYS );
               break;

            case 3:
               rawContents += new String( MimeTypeConfig.MP_HEADER_ARRAYS );
               rawContents += info.getContentName();
               rawContents += new String( MimeTypeConfig.MP_TAIL_ARRAYS );
               break;

            default:
                throw new MtsException(resource.getBundle("unknown.content.type",
                    String.valueOf(info.getType())));
        }

        // This header is the plain base64 one whatever bAESEncryption is.
        rawContents += new String(CONTENT_ENCODING);
        rawContents += new String(CONTENT_SVC);
        switch( info.getSvc() ) {

            case 0:
                rawContents += new String(MimeTypeConfig.ALL_ARRAYS);
                break;

            case 1:
                rawContents += new String( MimeTypeConfig.SKT_ARRAYS );
                break;

            case 2:
                rawContents += new String( MimeTypeConfig.KTF_ARRAYS );
                break;

            case 3:
                rawContents += new String( MimeTypeConfig.LGT_ARRAYS );
                break;

            default:
               throw new MtsException(resource.getBundle("unknown.svc.type",
                    String.valueOf(info.getSvc())));
        }
        rawContents += new String( CONTENT_SEQ );
        rawContents += info.getContentSeq();
        rawContents += ';';
        rawContents += new String(Constant.NEW_LINE_BYTES);
        rawContents += new String(Constant.NEW_LINE_BYTES);

        // content
        switch( info.getType() ) {
            case 0:
                if(info.getContentFile() == null) {
                    if(bAESEncryption) {
                        byte[] aesData = new AESEncryption().encrypt(info.getContentName());
                        base64.write(aesData);
                    } else {
                        // Plain text is added as is, not base64-encoded. Its CRLFs become LF, so
                        // setMdata's CRLF split does not break the text into MDATA lines.
                        rawContents += info.getContentName().replace("\r\n","\n");
                    }

                } else {
                    // File content goes through base64 into stream and is collected after the
                    // flush below.
                    IOUtil.transferFileToStream(info.getContentFile(), base64);
                }

                break;

            case 1:
            case 2:
            case 3:
                if(info.getContentFile() == null) {
                    base64.write( MagentConfig.getBytes(info.getContentName()) );
                } else {
                    IOUtil.transferFileToStream(info.getContentFile(), base64);
                }
                break;

            default:
                throw new MtsException(resource.getBundle("unknown.content.type",
                   String.valueOf(info.getType())));
        }
        // The body that base64 wrote into stream is moved into the text.
        base64.flush();
        rawContents += stream.toString();
        // Emptied so the next part's encoded body does not repeat this one's.
        stream.reset();

        rawContents += new String(Constant.NEW_LINE_BYTES);
        rawContents += new String(Constant.NEW_LINE_BYTES);

        return rawContents;
    }

    /**
     * Returns "NAME:value" plus a line end, the String form of what send writes. type is a
     * SHORT_IDX value.
     */
    String makeCodeValueMsg(int type, String value) throws IOException
    {
        String rval = new String(BYTES_ARRAY.get(type));
        rval+=':';
        rval+=value;
        rval+=new String(Constant.NEW_LINE_BYTES);

        return rval;
    }

    /**
     * Puts "MDATA:" at the start and after every CRLF. For example, "a\r\nb\r\n" becomes
     * "MDATA:a\r\nMDATA:b\r\nMDATA:", which ends with a bare prefix after the last line end.
     */
    String setMdata(String data) throws Exception
    {
        data = "MDATA:"+data;

        data = data.replace("\r\n", "\r\nMDATA:");
        return data;
    }

    /**
     * Writes one field line: the name from BYTES_ARRAY, a colon, the value in MagentConfig's
     * encoding, and a line end. A null value leaves the line as just "NAME:".
     */
    static final void send(OutputStream output, int type, String value)
       throws IOException
    {
        output.write(BYTES_ARRAY.get(type));
        output.write(':');

        if(value != null)
            output.write(MagentConfig.getBytes(value));

        output.write( Constant.NEW_LINE_BYTES );
    }

    /**
     * Same as the String overload, but when base64 is given the value is AES-encrypted and written
     * through it. The encoded text appears between the colon and the line end only if base64
     * writes into output, as encode does into buffer in msgSend.
     */
    static final void send(OutputStream output, int type,String value,BASE64EncodeOutputStream base64)
            throws Exception
        {

            output.write(BYTES_ARRAY.get(type));
            output.write(':');
            if (value != null) {
                if (base64 != null) {
                    byte[] aesData = new AESEncryption().encrypt(value);
                    base64.reset();
                    base64.write(aesData);
                    base64.flush();
                } else {
                    output.write(MagentConfig.getBytes(value));
                }
            }
            output.write( Constant.NEW_LINE_BYTES );
        }

    /**
     * Writes the value bytes as they are, with no charset conversion. auth uses it for the ID,
     * password and version.
     */
    static final void send(OutputStream output, int type,byte[] value)
       throws IOException
    {

        output.write(BYTES_ARRAY.get(type));
        output.write(':');
        if(value != null)
            output.write(value);
        output.write( Constant.NEW_LINE_BYTES );
    }

    /**
     * OutputStream.write(int) keeps only the low eight bits of the char, so this is meant for
     * single-byte values such as 'Y' and 'N'.
     */
    static final void send(OutputStream output, int type, char value)
       throws IOException
    {
        output.write(BYTES_ARRAY.get(type));
        output.write(':');
        output.write(value);
        output.write( Constant.NEW_LINE_BYTES );
    }

    /**
     * Reads one frame: a command line, then any number of "key:value" lines stored in map, then a
     * line that must be END ignoring case. It returns the command line. A first line containing a
     * colon, or a closing line other than END, throws ProtocolInvalidException. IOExceptions are
     * traced and rethrown as they are.
     */
    final String receive(Map map, int count, long interval)
       throws IOException {
        String command = null;
        String endCommand = null;
        try {
            command = receiveLine(map, count, interval);
            // receiveLine returns null for a key:value line, so null here means the frame did not
            // start with a command.
            if(command == null) {
                throw new ProtocolInvalidException(resource.getBundle("receive.first.line.invalid",
                    map.toString()));
            }
            // Each key:value line returns null and has already been stored in map. The loop stops
            // at the first line without a colon.
            while((endCommand = receiveLine(map, count, interval)) == null) {
                if (DebugEchoEvent.isEnable()) {
                    comm.debug( resource.getBundle("receve.code",map.toString()));
                }
            }
            if(endCommand.equalsIgnoreCase("END")) {
                return command;
            }
        } catch (IOException e) {
            if (DebugEchoEvent.isEnable()) {
                comm.debug("receve error:" +e.toString());
            }
            throw e;
        }
        // This is reached only when the closing line was something other than END, and both that
        // line and the collected fields go into the message.
        throw new ProtocolInvalidException(resource.getBundle("receive.last.line.invalid",
            endCommand,map.toString()));
    }

    /**
     * Reads bytes into buffer until LF. The text before the first colon is the key. CR bytes are
     * dropped. A line with a key is stored trimmed in map and returns null, and a line without a
     * colon returns its text. Reading starts with buffer.reset, so any unsent frame in buffer is
     * lost.
     */
    final String receiveLine(Map map, int count, long interval)
       throws IOException
    {
        buffer.reset();
        String key = null;
        String value = null;

        while(true) {
            int read = in.read();
            switch(read) {

                // End of stream is retried, not failed at once. With count 3 and interval 100,
                // three -1 reads each sleep 100 ms and the fourth throws EOFException. With count
                // 0 the first -1 throws. count is a parameter, so every line starts with the full
                // allowance.
                case -1:
                    count--;
                    if(count >= 0) {
                        try{
                            Thread.sleep(interval);
                        }catch (InterruptedException ie){
                            // Re-sets the interrupt flag. Any later Thread.sleep in this loop then
                            // throws at once, so the remaining retries go by without waiting.
                            Thread.currentThread().interrupt();
                        }

                    } else {
                        throw new EOFException("not complete:["
                            +(key == null ? "no key" : key)+"]"+buffer.toString());
                    }
                    continue;

                // The first colon ends the key, and later ones stay in the value. For
                // "DESC:a:b" the key is "DESC" and the value is "a:b".
                case ':':
                    if(key != null) {
                        break;
                    }
                    key = buffer.toString();
                    if (DebugEchoEvent.isEnable()) {
                        comm.debug("<<"+key);
                    }
                    buffer.reset();
                    continue;

                // CR bytes are skipped, so lines ending in CRLF and in LF are read the same way.
                case 13:
                    continue;

                case 10:
                    value = buffer.toString();
                    if (DebugEchoEvent.isEnable()) {
                        comm.debug("<<"+value);
                    }
                    if(key == null) {		// command line or END
                        return value;
                    }
                    // A repeated key overwrites the earlier value. Leading and trailing spaces are
                    // trimmed from the key and the value.
                    map.put( key.trim(), value.trim() );
                    return null;
            }
            // Reached for ordinary bytes and for colons after the first one, which the break above
            // leaves in the value.
            buffer.write(read);
        }
    }

    /**
     * Writes to the enclosing instance's out. It puts "MDATA:" before the first byte after
     * creation, after each reset and after each line end, and it turns CR, LF and CRLF into one
     * NEW_LINE_BYTES each. For example, "a\nb" goes out as "MDATA:a", a line end, and "MDATA:b".
     */
    protected class HeadAppendOutputStream extends java.io.OutputStream {
        /**
         * Holds the previous byte, so that the LF of a CRLF pair can be recognized and dropped.
         */
        int lastb;
        boolean append = true;

        /**
         * A chunk written through hos can leave a line open without a line end. The next chunk
         * then starts a fresh line only because msgSend calls reset first.
         */
        public void write(int b) throws IOException {
            if(append) {
                out.write(ARRAY_MDATA);
                append = false;
            }

            if(b == 13) {
                writeln();
            }
            else if(b == 10) {
                // The CR already produced the line end, so this LF adds nothing.
                if(lastb == 13) {}
                else { writeln(); }
            }
            else {
                out.write(b);
            }
            lastb = b;
        }
        /**
         * Makes the next byte start with the "MDATA:" prefix.
         */
        final void reset() { append = true; }

        /**
         * Flushes out after every line and arms the prefix for the line that follows.
         */
        public void writeln() throws IOException {
            out.write( Constant.NEW_LINE_BYTES );
            out.flush();
            append = true;
        }
    }
}
