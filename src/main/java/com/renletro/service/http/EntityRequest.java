/*
 * Collects the body of a request that carries one, while subclasses supply the concrete request
 * through getRequestBase. That request must be an HttpEntityEnclosingRequestBase, because
 * setHttpEntity casts it. Each payload setter records one source: a marshaled object, raw bytes, a
 * ready HttpEntity or form fields. Apart from formField, each setter also sets the Content-Type
 * header at once. Nothing is attached until send calls setHttpEntity, which picks one source by a
 * fixed priority.
 */
package com.renletro.service.http;

import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.data.mime.xml.ToXMLMarshaler;
import com.renletro.utils.http.Headers;
import com.renletro.utils.io.Marshaler;
import com.renletro.utils.json.ToJSON;
import com.renletro.utils.text.Strings;
import com.renletro.utils.xml.ToXML;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;

public abstract class EntityRequest
 extends
  BasicRequest {

  public EntityRequest(String url) {
    super(url);
  }

  /**
   * Use the convenient ToXMLMarshaler for marshaling the specified ToXML object.
   */
  public EntityRequest xmlPayload(ToXML canMarshal) {
    return payload(canMarshal, new ToXMLMarshaler(canMarshal));
  }

  public EntityRequest jsonPayload(ToJSON canMarshal) {
    return payload(canMarshal, canMarshal.createMarshaller());
  }


  public EntityRequest payload(String payload, MIME mime) {
    return payload(payload, mime.toContentType(), Strings.UTF8_CHARACTERSET);
  }

  public EntityRequest payload(String payload, String contentType) {
    return payload(payload, contentType, Strings.UTF8_CHARACTERSET);
  }

  public EntityRequest payload(String payload, String contentType, Charset encoding) {
    // This is a plain substring test, so a contentType holding "charset" anywhere is kept
    // unchanged. Otherwise the encoding's name is appended, so "text/plain" with UTF-8 becomes
    // "text/plain; charset=UTF-8".
    if (-1 == contentType.indexOf("charset")) {
      contentType = contentType + "; charset=" + encoding.toString();
    }
    return payload(payload.getBytes(encoding), contentType);
  }

  public EntityRequest payload(byte[] payload, MIME mime) {
    this.payload = payload;
    // setHeader replaces, so the last payload method called names the one Content-Type.
    getRequestBase().setHeader("Content-Type", mime.toContentType());
    return this;
  }

  public EntityRequest payload(byte[] payload, String contentType) {
    this.payload = payload;
    getRequestBase().setHeader("Content-Type", contentType);
    return this;
  }

  public EntityRequest payload(ToJSON jsonObject) {
    return payload(jsonObject, jsonObject.createMarshaller());
  }

  public EntityRequest payload(Object toMarshal, Marshaler marshaler) {
    // A ToXML object paired with the XML marshaler gets its Content-Type from Headers; any other
    // pair gets it from the marshaler. Earlier raw bytes or form fields stay recorded, but at send
    // time a marshaled object outranks them.
    if (marshaler instanceof ToXMLMarshaler &&
        toMarshal instanceof ToXML)
      getRequestBase().setHeader("Content-Type", Headers.createXmlParserContentType((ToXML) toMarshal));
    else
      getRequestBase().setHeader("Content-Type", marshaler.getContentType());
    this.toMarshal = toMarshal;
    this.requestMarshaler = marshaler;
    return this;
  }

  public EntityRequest payload(Object toMarshal, Marshaler marshaler, String contentType) {
    getRequestBase().setHeader("Content-Type", contentType);
    this.toMarshal = toMarshal;
    this.requestMarshaler = marshaler;
    return this;
  }

  public EntityRequest payload(Object toMarshal, Marshaler marshaler, MIME mime) {
    getRequestBase().setHeader("Content-Type", mime.toContentType());
    this.toMarshal = toMarshal;
    this.requestMarshaler = marshaler;
    return this;
  }

  /**
   * Clears any marshaled payload and its Content-Type so the entity wins with its own, though a raw
   * byte payload or form fields set earlier are still kept.
   */
  public EntityRequest payload(HttpEntity entity) {
    getRequestBase().removeHeaders("Content-Type");
    this.toMarshal = null;
    this.requestMarshaler = null;
    this.entity = entity;
    return this;
  }

  /**
   * The list is created on first use and keeps every pair in call order, duplicates included. No
   * Content-Type is set here, and the fields are sent only when nothing else has been recorded.
   */
  public EntityRequest formField(String name, String value) {
    if (null == formFields)
      formFields = new ArrayList<NameValuePair>();
    formFields.add(new BasicNameValuePair(name, value));
    return this;
  }

  @Override
  public BasicResponse send(HttpClient client)
   throws IOException {
    // The entity is rebuilt at send time from the recorded state, so it reflects every setter
    // called before this point.
    setHttpEntity();
    return super.send(client);
  }

  @Override
  public BasicResponse send(HttpClient client, HttpContext context)
   throws IOException {
    setHttpEntity();
    return super.send(client, context);
  }

  private void setHttpEntity() {
    // Priority is the entity, then the marshaled object with its marshaler, then raw bytes, then
    // non-empty form fields encoded as UTF-8. Only the first one present is attached. With none
    // recorded, the request base keeps whatever entity it already had.
    if (null != entity)
      ((HttpEntityEnclosingRequestBase) getRequestBase()).setEntity(entity);
    else if (null != toMarshal && null != requestMarshaler) {
      ((HttpEntityEnclosingRequestBase) getRequestBase()).setEntity(new BufferedEntity(toMarshal, requestMarshaler));
    }
    else if (null != payload) {
      ((HttpEntityEnclosingRequestBase) getRequestBase()).setEntity(new ByteArrayEntity(payload));
    }
    else if (null != formFields && !formFields.isEmpty()) {
      UrlEncodedFormEntity form = new UrlEncodedFormEntity(formFields, Strings.UTF8_CHARACTERSET);
      ((HttpEntityEnclosingRequestBase) getRequestBase()).setEntity(form);
    }
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append(super.toString());
    Header h = getRequestBase().getFirstHeader("Content-Type");
    if (null != h)
      builder.append(", Content-Type: ").append(h.getValue());
    // This check order differs from setHttpEntity: the marshaled class name comes first, then raw
    // bytes, then the entity, then form fields.
    builder.append(", Payload: ");
    if (null != toMarshal)
      builder.append(toMarshal.getClass().getCanonicalName());
    else if (null != payload &&
             0 != payload.length) {
      // At most the first 96 bytes are decoded, using the platform default charset. "..." is
      // appended even when the whole payload fits: 40 bytes show all 40 plus "...", while 200
      // bytes show 96.
      final int size = 96 >= payload.length
        ? payload.length
        : 96;
      builder.append(new String(payload, 0, size)).append("...");
    }
    else if (null != entity)
      builder.append(entity);
    else if (null != formFields && !formFields.isEmpty()) {
      String encoded = URLEncodedUtils.format(formFields, Strings.UTF8_CHARACTERSET);
      // Encoded form text is cut to 96 characters and gets "..." only when it was longer.
      if (96 < encoded.length())
        builder.append(encoded.substring(0, 96)).append("...");
      else
        builder.append(encoded);
    }
    else
      builder.append("null");
    return builder.toString();
  }

  /**
   * These are the recorded payload sources. Of all the setters, only payload(HttpEntity) clears
   * another source.
   */
  private List<NameValuePair> formFields;
  private byte[] payload;
  private HttpEntity entity;
  private Object toMarshal;
  private Marshaler requestMarshaler;

}
