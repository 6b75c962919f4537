/*
 * Answers a GET by parsing a date-time range from the dates query parameter and returning it as
 * plain text.
 */
package com.renletro.jetty.handler;

import com.renletro.utils.data.LocalDateTimeRange;
import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.http.Code;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DateTimeRangeHandler extends ChainedHandler
{

   /** Query parameter holding the date range */
   public static final String DATE_PARAM = "dates";

   /**
    * {@inheritDoc}
    */
   @Override
   protected String getSupportedMethods()
   {
      return "GET,HEAD,OPTIONS";
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void handleGet(String target, HttpServletRequest request, HttpServletResponse response) throws IOException
   {
      LocalDateTimeRange range = read(request).dateTimeRangeFromQuery(DATE_PARAM);

      // null means the parameter is absent, while LocalDateTimeRange.NONE stands for a value that
      // could not be parsed; each case gets its own 400 message.
      if (null == range)
      {
         send(request, response).badRequest("require 'dates' parameter");
      }
      else if (LocalDateTimeRange.NONE == range)
      {
         send(request, response).badRequest("invalid 'dates' parameter");
      }
      else
      {
         // getBytes() with no argument encodes the text in the platform default charset.
         send(request, response).bytes(range.toString().getBytes(), Code.SUCCESS_OK,
               MIME.TEXT_PLAIN.toContentType());
      }
   }
}
