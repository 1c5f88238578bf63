package com.zalvavio.foundation.base;

/**
 * The <B>CopyrightInfo</B> class contains the Nirvana copyright
 * details and copyright status (All Rights Reserved)
 * as well as paths for Nirvana branding
 *
 */
public class CopyrightInfo
{
   /**
    * Each constant is built with new String, so it is a distinct object and == against an equal
    * literal is false; compare with equals. The notice starts with two spaces, the short form does
    * not.
    */
   public static final String copyrightNotice = new String("  Copyright \u00a9 Example Widgets Corp. All rights reserved");
   public static final String copyrightShort = new String("Copyright \u00a9 Example Widgets Corp.");
   public static final String rightsReserved = new String("All rights reserved");
   /**
    * Image paths use forward slashes and no leading slash, the form class loader resource lookups
    * take.
    */
   public static final String logoImagePath = new String("com/zalvavio/foundation/images/nlogo.jpg");
   public static final String iconImagePath = new String("com/zalvavio/foundation/images/icon.jpg");
   public static final String gifIconPath = new String("com/zalvavio/foundation/images/nicon.gif");
   public static final String technologiesImagePath = new String("com/zalvavio/foundation/images/technologiesworking.jpg");
 
   /**
    * 
    * <li><code>copyrightNotice</code> the Nirvana copyright notice
    * <li><code>rightsReserved</code> the Nirvana rights reserved message
    * <li><code>copyrightShort</code> the Nirvana short copyright notice
    * <li><code>gifIconPath</code> the path to the Nirvana .GIF icon
    * <li><code>logoImagePath</code> the path to the large JPEG Logo
    * <li><code>technologiesImagePath</code> the path to the large JPEG technologies logo
    * <li><code>iconImagePath</code> the path to the medium sized logo
    */
   public CopyrightInfo()
   {
   }
}
