package com.zalnera.flyweb;

/**
 * One saved mail record. recordId is the RMS id it was read from.
 */
public class MailEntry {

   public String title;
   public String sender;
   public String preview;
   
   public int timestamp;
   public int recordId;
}
