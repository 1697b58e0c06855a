/*
 * Carries a merchant's payment gateway settings as public fields and converts them to and from
 * JSON through the package's Json helper. Both conversions print the stack trace on failure and
 * return null rather than throwing.
 */
package com.calvotro.sdk;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

public class MerchantGateway {
  public String paymentProcessorName;
  public String accountName;
  public String resellerName;
  public String paymentGatewayApi;
  public Map<String,String> keyInfo;
  public String keyPrefix;
  public Map<String,String> gatewayInfo;
  public Boolean supportsNakedCredit;
  public Boolean supportsTipping;
  public Boolean supportsTipAdjust;
  public String mid;
  public String authServerPrimary;
  public String authServerSecondary;
  public Boolean authServerEnabled;
  public Boolean supportsMultiPayToken;


  public String toJSONString() {
    String result = null;
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      Json.write(out, this);
      // Decodes the written bytes with the platform default charset.
      result = out.toString();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * A null API name also counts as US. Only a case-insensitive match of "ipg" returns false.
   */
  public boolean isUS() {
    // Any gateway API other than IPG counts as US
    return this.paymentGatewayApi == null || !this.paymentGatewayApi.equalsIgnoreCase("ipg");
  }

  /**
   * The whole string is parsed as a JSON object, so Jackson can build a MerchantGateway from a
   * single string value.
   */
  @JsonCreator
  public static MerchantGateway Create(String ds) {
    MerchantGateway ret = null;
    try {
      ret = Json.mapper.readValue(ds, MerchantGateway.class);
    } catch (JsonParseException e) {
      e.printStackTrace();
    } catch (JsonMappingException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

    // Stays null when any caught exception occurs.
    return ret;
  }
  
}
