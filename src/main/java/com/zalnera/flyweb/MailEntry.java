package com.zalnera.flyweb;

/**
 * One saved favourite, a folder when url is empty. recordId is the RMS id it was read from.
 */
public class MailEntry {

   public String title;
   public String url;
   public String folder;
   
   public int source;
   public int recordId;
}
