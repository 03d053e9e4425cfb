/*
 * Decides, from license files and the native License library, how many users may log in and which
 * feature set applies. init sets the static status, feature and number_of_license, and check then
 * answers per user.
 */
package com.sun.authd;

import java.io.File;

class License {

    static int number_of_license;
    static int status;
    static String feature;
    static String new_name;

    static {
        System.loadLibrary("License");
    }

    /**
     * Without the gp and sp files, a combined-license file plus a nodelock match sets status 0 and
     * starts a Count thread; otherwise status is 1.
     */
    public void init() {
    	File gpFile = new File("/etc/opt/licenses/i-Planet.lic,gp");
    	File spFile = new File("/etc/opt/licenses/i-Planet.lic,sp");
    	if (!gpFile.exists() && !spFile.exists()) {
    		if (new File("/etc/opt/licenses/licenses_combined").exists()) {
			status = 0;
			feature =  "full";
			number_of_license = 5;
			boolean answer;
			answer =  feature("nodelock", "I-PLANET");
			if (answer) {
			    feature =  "full";
			    new_name =  "I-PLANET"; 
			} else  {
			    answer =  feature("nodelock", "I-PLANET-MAIL");
			    if (answer) {
				feature =  "ponyespresso";
				new_name =  "I-PLANET-MAIL"; 
			    } else
				status = 1;
			}
			if (status == 0) { 
			    Thread fShutdownThread = new Count(this);
			    fShutdownThread.setPriority( Thread.MAX_PRIORITY );
			    fShutdownThread.start();
			    return;
			}
    		} else {
			status = 1;
			feature =  "full";
			number_of_license = 5;
    		}
    	} else {
    		status = 1;
    		feature =  "full";
    		number_of_license = 5;
    		// A DOMAIN match sets number_of_license to 0, which makes check accept every user.
    		if (feature("DOMAIN", "I-PLANET")) {
    			feature =  "full";
    			number_of_license = 0;
    			return;
    		}
    		if (feature("DOMAIN", "I-PLANET-MAIL")) {
    			feature =  "ponyespresso";
    			number_of_license = 0;
    			return;
    		}
    	}
    }
    private boolean user_exist(String name, String user) {
    	if ( name.compareTo(user) == 0 )
			return true;
		return false;
    }

    public native int number(String aFeature);
    public native int Cfeature(String aFeature, String user);

    public boolean feature(String aFeature, String user) {
		if (Cfeature(aFeature, user) == 1)
			return true;
		return false;
    }
    /**
     * Compares the entries under path with number_of_license plus 2: with a limit of 5, 6 entries
     * pass, 8 fail, and exactly 7 pass only if one entry equals user.
     */
    public boolean check(String path, String user) {
		String[] files;
		File f;
		int i;
	
		
	    f= new File(path);
		files = f.list();
		if (number_of_license == 0)
			return true;
		if (status == 0)
			return true;
	    if (files == null)
    		return true;
	    if (files.length < number_of_license + 2)
			return true;
	    if (files.length > number_of_license + 2)
			return false;
	    for (i=0; i<files.length; i++)
			 if (user_exist(files[i],user))
		  		return true;
	    return false;
    }	
  
}
