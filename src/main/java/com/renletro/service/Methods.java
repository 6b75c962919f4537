package com.renletro.service;

/**
 * HTTP Methods defined by the HTP protocols.
 */
public enum Methods
{
    /** GET Method. */
    GET,
    /** POST Method. */
    POST,
    /** PUT Method. */
    PUT,
    /** DELETE Method. */
    DELETE,
    /** HEAD Method. */
    HEAD,
    /** OPTIONS Method.  */
    OPTIONS,
    /** PATCH Method. */
    PATCH;


}
