/*
 * Runs the license's number call on new_name on its own thread and stores the result in
 * number_of_license; status is set to 1 only after that assignment.
 */
package com.sun.authd;

class Count extends Thread {
            License lic;
            private static final String sccsID = "@(#)License.java\t1.15 99/03/24 Example Corp.";

            public Count(License license) {lic = license;}
            public void run() {
                lic.number_of_license = lic.number(lic.new_name);
                lic.status            = 1;    // good status code = 1
            }
        }
