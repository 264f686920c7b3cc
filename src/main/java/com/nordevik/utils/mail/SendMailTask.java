/*
 * Sends one Mail over SMTP with TLS from the first byte, off the main thread, and returns a result
 * code. doInBackground validates the Mail, opens and hostname-checks an SSLSocket, then walks the
 * greeting, AUTH LOGIN with base64 user and password, envelope sender and recipients, and DATA. It
 * then writes the multipart body from formatHeader, formatContent, the attachments and formatTail,
 * followed by the closing dot and QUIT. Commands go through send, which flushes and reads one
 * reply line and throws on a 4xx or 5xx reply; response reads one more line without checking it.
 * An IOException becomes CODE_MAIL_ERROR, any other Throwable becomes -1, and the socket and
 * streams are closed on every path.
 */
package com.nordevik.utils.mail;

import android.util.Base64;
import android.util.Log;

import com.nordevik.utils.AsyncTask;
import com.nordevik.utils.TimeUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public  class SendMailTask extends AsyncTask<Mail, Void, Integer>{
    
    private static final String TAG=SendMailTask.class.getName();
    private final static String COMMAND_EHLO = "HELO HELLO";
    private final static String COMMAND_AUTH_LOGIN = "AUTH LOGIN";
    private final static String COMMAND_DATA = "DATA";
    private final static String COMMAND_QUIT = "QUIT";
    private final static String COMMAND_POINT = ".";
    /**
     * Separates the MIME parts; the body and attachments are base64 text, whose alphabet has no
     * "-", so the "--" delimiter line cannot show up inside them.
     */
    private static final String COMMAND_BOUNDARY = "=====002_Dragon307572345230_=====";
    
    public static final String HIGH_PRIORITY = "High";
    public static final String NORMAL_PRIORITY = "Normal";
    public static final String LOW_PRIORITY = "Low";

    /**
     * Indexed by Calendar.MONTH, which counts from 0, so 0 gives "Jan" and 11 gives "Dec".
     */
    public final static String MONTHS[]={"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
    
    private  SSLSocket mSocket;
    
    protected void onCancelled(){
        super.onCancelled();
    }
    
    @Override
    protected Integer doInBackground(Mail... params) {
        // Only the first Mail passed to execute is used.
        Mail mail = params[0];
        if (!checkValid(mail)) {
            return Mail.CODE_MAIL_ERROR;
        }
        PrintWriter mailOutput = null;
        BufferedReader mailInput = null;
        try {
            // SSLSocket does not match the certificate to the host by itself, so the default HTTPS
            // hostname verifier is asked, and a mismatch aborts before anything is sent.
            mSocket=(SSLSocket) SSLSocketFactory.getDefault().createSocket(mail.smtpServer, mail.port);
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(mail.smtpServer, mSocket.getSession())) {
                throw new SSLPeerUnverifiedException("Server certificate does not match host " + mail.smtpServer);
            }
            mSocket.setTcpNoDelay(true);
            // A read that exceeds 2500 ms is caught inside send or response and treated as a null
            // reply, so a slow server costs time but does not by itself end the session.
            mSocket.setSoTimeout(2500);  
            mailOutput =new PrintWriter(new OutputStreamWriter(mSocket.getOutputStream()));
            mailInput = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
            send(mailOutput, mailInput, COMMAND_EHLO);
            response(mailInput);
            send(mailOutput, mailInput, COMMAND_AUTH_LOGIN);
            response(mailInput);
            String fromMail = getBase64Str(mail.fromMail);
            // Encoding fails only if UTF-8 is unsupported; -1 is not a Mail code, so
            // getResultMsgRes shows it as an unknown error.
            if (fromMail == null) {
                return -1;
            }
            send(mailOutput, mailInput, fromMail);
            response(mailInput);
            
            String passwd = getBase64Str(mail.password);
            if (passwd == null) {
                return -1;
            }
            // the encoded password is kept out of the log
            send(mailOutput, mailInput, passwd, "******");
            response(mailInput);
            send(mailOutput, mailInput, getMailFrom(mail.fromMail));
            response(mailInput);
            // Both toMail and ccs addresses are given to the server as recipients. ccs is also
            // written into the Cc header.
            for (int i = 0; i < mail.toMail.length; ++i) {
                // Each recipient goes only through send, so the single line it reads and checks is
                // that recipient's reply.
                send(mailOutput, mailInput, getMailTo(mail.toMail[i]));
            }
            for (int i = 0; i < mail.ccs.length; ++i) {
                send(mailOutput, mailInput, getMailTo(mail.ccs[i]));
            }
            send(mailOutput, mailInput, COMMAND_DATA);
            response(mailInput);
            
            // These prints are not flushed here; they go out with the flush inside the send of
            // formatTail.
            mailOutput.print(formatHeader(mail));
            mailOutput.print(formatContent(mail));
            
            if(mail.haveAttachment)
                sendAttachment(mailOutput, mail.attachment );
            
             send(mailOutput, mailInput, formatTail());
             // A line holding only "." ends the DATA section; its reply is checked by send.
             send(mailOutput, mailInput, COMMAND_POINT);
             response(mailInput);
             send(mailOutput, mailInput, COMMAND_QUIT);
             response(mailInput);
         } catch(UnknownHostException e) {
             e.printStackTrace();
             return Mail.CODE_MAIL_ERROR;
         } catch (IOException e) {
             e.printStackTrace();
             return Mail.CODE_MAIL_ERROR;
         } catch (Throwable e) {
             return -1;
         } finally{
             // Also runs on the early -1 returns after the socket is open.
             try {
                 if(mSocket!= null)
                     mSocket.close();
                 if(mailOutput != null)
                     mailOutput.close();
                 if(mailInput != null)
                     mailInput.close();
             } catch (IOException e) {
                 e.printStackTrace();
             }
         }
        // Reached only when nothing threw and the server refused no command.
        return Mail.CODE_MAIL_OK;
    }
    
    /**
     * Each non-null path becomes one MIME part named after the text following its last separator,
     * so "/sdcard/logs/a.txt" yields "a.txt"; a path without a separator is named from
     * TimeUtils.getStringToday() plus ".JPG".
     */
    private void sendAttachment(PrintWriter mailOutput, ArrayList<String> attachment) {
        if(attachment ==null )
            return;
        
        for(int i=0; i<attachment.size(); i++) {
            String path = attachment.get(i);
            if( path == null|| path.length() < 0)
                continue;
            String name;
            if( path.contains(File.separator))
                name = path.substring( path.lastIndexOf(File.separator)+1);
            else
                name=TimeUtils.getStringToday()+".JPG";
            String attachmentHeader = formatAttachmentHeader(name);
            mailOutput.print(attachmentHeader);
            sendAttachmentData(mailOutput, path);
        }
    }
    
    /**
     * Reads the whole file into memory in 10 KB chunks and prints it as one base64 string, which
     * Base64.DEFAULT wraps into lines. If the file cannot be opened or read, nothing follows the
     * part header the caller already printed.
     */
    private void sendAttachmentData(PrintWriter mailOutput, String path) {
        File file = new File(path);
        int readSize=-1;
        byte [] buffer = new byte[10240];
        FileInputStream fout;
        try {
            fout = new FileInputStream(file);
            ByteArrayOutputStream baos=new ByteArrayOutputStream();
            while( (readSize=fout.read(buffer))!=-1) {
                baos.write(buffer, 0, readSize);
            }
            mailOutput.print(getBase64Str(baos.toByteArray()));
            mailOutput.print("\r\n");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
    }

    /**
     * Logs the command itself; use the four-argument form when the wire text must stay out of the
     * log.
     */
    private void send(PrintWriter mailOutput,BufferedReader br, String cmd) throws IOException {
        send(mailOutput, br, cmd, cmd);
    }

    /**
     * logText lets a caller log something other than what goes on the wire. Each call flushes and
     * then blocks for one reply line. A 4xx or 5xx reply, such as a refused login, recipient or
     * message, throws.
     */
    private void send(PrintWriter mailOutput,BufferedReader br, String cmd, String logText) throws IOException {
        Log.i(TAG, "email client:"+logText);
        mailOutput.print(cmd);
        mailOutput.print("\r\n");
        mailOutput.flush();
        String resp = null;
        try {
            resp = br.readLine();
            Log.i(TAG, "email smtp server:" + resp);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (resp != null && (resp.startsWith("4") || resp.startsWith("5"))) {
            throw new IOException("email smtp server refused: " + resp);
        }
    }
    
    /**
     * The line is not checked for an error code and the return value is ignored by every caller;
     * it is null on a read failure or end of stream.
     */
    private String response(BufferedReader mailInput) {
        String resp = null;
        try {
            resp = mailInput.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return resp;
    }

    /**
     * Sender, recipients, password, content and server must all be non-empty, and port may be
     * zero. ccs, subject and fwInfo are not checked; a null subject or fwInfo is concatenated as
     * the text "null".
     */
    private boolean checkValid(Mail data){
        if (data.fromMail != null
                && data.fromMail.length() >= 1
                && data.toMail != null
                && data.toMail.length >= 1
                && data.password != null
                && data.password.length() >= 1
                && data.content != null
                && data.content.length() >= 1
                && data.smtpServer != null
                && data.smtpServer.length() >= 1
                && data.port >= 0) {
            return true;
        }
        return false;
    }
    
   private String getMailFrom(String mailFrom){
       return "mail from:<"+mailFrom+">";
   }

   private String getMailTo(String mailTo){
       return "rcpt to:"+"<"+mailTo+">";
   }
    
    private String getSubject(String subject){
        return "subject:"+subject;
    }
    
    private String getDataFromMail(String mail){
        return "from:<"+mail+">";
    }
    
    private String getDataToMail(String mail){
        return "to:<"+mail+">";
    }
    
    /**
     * Returns null only when UTF-8 is unsupported; callers treat that as -1.
     */
    private String getBase64Str(String str){
        String base64Str;
        try {
            base64Str=Base64.encodeToString(str.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        return base64Str;
    }
    
    
    private String getBase64Str(byte[] bufs){
        String base64Str;
        base64Str=Base64.encodeToString(bufs, Base64.DEFAULT);
        return base64Str;
    }
    
    /**
     * Builds the text part. The pieces are joined and encoded together, in this order: firmware
     * info, app version name and code, then the user's description.
     */
    protected String formatContent(Mail mailData){
        StringBuffer formatStr=new StringBuffer();

        formatStr.append("\r\n--" + COMMAND_BOUNDARY + "\r\n");
        formatStr.append("Content-Type: text/plain;charset=\"us-ascii\""+ "\r\n");
        formatStr.append("Content-Transfer-Encoding: base64"+"\r\n\r\n");
          
        StringBuffer text = new StringBuffer();
        text.append("Firmware info:\r\n");
        text.append(mailData.fwInfo);
        
        text.append("\r\n\r\n" + "APP Info:\r\n");
        StringBuffer sb = new StringBuffer();
        sb.append("Version name: " + mailData.apVersionName + "\r\n");
        sb.append("Version code: " + mailData.apVersionCode);
        text.append(sb.toString());
        
        text.append("\r\n\r\n" + "Description:\r\n");
        text.append(mailData.content);
        // The text is encoded as a whole, so a multi-byte UTF-8 character is never split between
        // encoded pieces.
        formatStr.append(getBase64Str(text.toString().getBytes(Charset.forName("UTF-8"))));
        formatStr.append("\r\n\r\n");

        return formatStr.toString();
    }
    
    /**
     * The blank line at the end closes the part headers; the base64 data must follow directly.
     */
    protected String formatAttachmentHeader(String name){
        StringBuffer formatStr=new StringBuffer();
        formatStr.append("--" + COMMAND_BOUNDARY + "\r\n");
        formatStr.append("Content-Type: " + "application/octet-stream;name=\""+ name+  "\"\r\n");
        formatStr.append("Content-Transfer-Encoding: base64"+"\r\n");
        formatStr.append("Content-Disposition: attachment;" +"filename=\""+ name +"\"\r\n\r\n");
        
        return formatStr.toString();
    }
    
    /**
     * A trailing "--" after the boundary marks the last part.
     */
    protected String formatTail(){
        StringBuffer formatStr=new StringBuffer();
        formatStr.append("\r\n--" + COMMAND_BOUNDARY + "--\r\n");
        return formatStr.toString();
    }
    
    /**
     * Date parts are written without padding, so 9:07:03 comes out as "9:7:3", with no weekday or
     * time zone.
     */
    protected String formatHeader(Mail mailData){
        StringBuffer formatStr=new StringBuffer();
        Calendar calendar = Calendar.getInstance();
        formatStr.append("Date: ");
        formatStr.append(calendar.get(Calendar.DATE));
        formatStr.append(" ");
        formatStr.append(MONTHS[calendar.get(Calendar.MONTH)]);
        formatStr.append(" ");
        formatStr.append(calendar.get(Calendar.YEAR));
        formatStr.append(" ");
        formatStr.append(calendar.get(Calendar.HOUR_OF_DAY));
        formatStr.append(":");
        formatStr.append(calendar.get(Calendar.MINUTE));
        formatStr.append(":");
        formatStr.append(calendar.get(Calendar.SECOND));
        formatStr.append("\r\n");
        
        formatStr.append("From: ");
        formatStr.append(" <");
        formatStr.append(mailData.fromMail);
        formatStr.append(">");
        formatStr.append("\r\n");
        
        formatStr.append("X-Priority: ");
        formatStr.append(getPriority(mailData.priority));
        formatStr.append("\r\n");
        
        formatStr.append("To: ");
        // Although named bccs, this holds toMail; recipients are joined with ";", so {"a@x",
        // "b@y"} becomes "a@x;b@y".
        String[] bccs = mailData.toMail;
        for (int i = 0; i < bccs.length; ++i) {
            formatStr.append(bccs[i]);
            if (i < bccs.length - 1) {
                formatStr.append(";");
            }
        }
        formatStr.append("\r\n");
        
        bccs = mailData.ccs;
        // The Cc line is left out entirely when ccs is empty.
        if (bccs.length > 0) {
            formatStr.append("Cc: ");
            for (int i = 0; i < bccs.length; ++i) {
                formatStr.append(bccs[i]);
                if (i < bccs.length - 1) {
                    formatStr.append(";");
                }
            }
            formatStr.append("\r\n");
        }
        
        
        formatStr.append("Subject: "+" ");
        // Every subject gets a fixed tag in front of the caller's text.
        formatStr.append("[Z CAM]" + mailData.subject);
        formatStr.append("\r\n");
        formatStr.append("MIME-Version: 1.0\r\n");
        // This boundary must match COMMAND_BOUNDARY used by each part, and the blank line after it
        // ends the message headers.
        formatStr.append("Content-Type: "+"multipart/mixed;boundary=\"" + COMMAND_BOUNDARY + "\"\r\n");
        formatStr.append("\r\n");
        
        
        return formatStr.toString();
    }
    
    protected int smtpDigits(String smtpStr){
        System.out.println(smtpStr);
        if(smtpStr==null || smtpStr.length()==0)
            return 0;
        
        char[] ch = smtpStr.toCharArray();
        return ch[0]*100+ch[1]*10+ch[2];
    }
    
    /**
     * Any value other than HIGH_PRIORITY or LOW_PRIORITY, including null and NORMAL_PRIORITY,
     * yields "3 (Normal)"; Mail's default HIGH_PRIORITY gives "2 (High)".
     */
    protected String getPriority(String priority) {
        String ret = "3 (Normal)";
        if (HIGH_PRIORITY.equals(priority)) {
            ret = "2 (High)";
        } else if (LOW_PRIORITY.equals(priority)) {
            ret = "4 (Low)";
        }
        return ret;
    }
    
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
    }
    
}
