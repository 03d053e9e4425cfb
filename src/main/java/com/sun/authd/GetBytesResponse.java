package com.sun.authd;

//------------------------------------------------------------------------
// 
// Define a simple class for returning mutiple values
// 
//------------------------------------------------------------------------

class GetBytesResponse {
    
    /**
     * Plain holder for returning two values; fields are set and read directly.
     */
    public byte[] content;
    public String md;
}
