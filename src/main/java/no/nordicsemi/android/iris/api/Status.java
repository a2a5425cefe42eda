/*
 * Holds the reply status of an API call as four nullable fields that Gson maps by the JSON names
 * given in @SerializedName: a request id, an HTTP status code, and success and error details of
 * type GenericStatus. Each field has a fluent setter that returns the same object, so calls can be
 * chained, plus a plain getter and setter. Equality, hashing and toString all use the same four
 * fields.
 */
package no.nordicsemi.android.iris.api;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class Status {
  /**
   * The SerializedName value, not the Java field name, is the JSON key Gson reads and writes; all
   * four fields start as null, so a key absent from the JSON leaves its field null.
   */
  @SerializedName("requestId")
  private String requestId = null;

  @SerializedName("httpStatus")
  private Integer httpStatus = null;

  @SerializedName("success")
  private GenericStatus success = null;

  @SerializedName("error")
  private GenericStatus error = null;


  /**
   * Set requestId
   */
  public Status requestId(String requestId) {
    this.requestId = requestId;
    // Returning this lets calls chain, e.g. new Status().requestId(id).httpStatus(404).
    return this;
  }

  /**
   * Get requestId
   * @return requestId
   **/

  public String getRequestId() {
    return requestId;
  }

  public void setRequestId(String requestId) {
    this.requestId = requestId;
  }


  /**
   * Set httpStatus
   */
  public Status httpStatus(Integer httpStatus) {
    this.httpStatus = httpStatus;
    return this;
  }

  /**
   * Get httpStatus
   * @return httpStatus
   **/

  public Integer getHttpStatus() {
    return httpStatus;
  }

  public void setHttpStatus(Integer httpStatus) {
    this.httpStatus = httpStatus;
  }


  /**
   * Set success
   */
  public Status success(GenericStatus success) {
    this.success = success;
    return this;
  }

  /**
   * Get success
   * @return success
   **/

  public GenericStatus getSuccess() {
    return success;
  }

  public void setSuccess(GenericStatus success) {
    this.success = success;
  }


  /**
   * Set error
   */
  public Status error(GenericStatus error) {
    this.error = error;
    return this;
  }

  /**
   * Get error
   * @return error
   **/

  public GenericStatus getError() {
    return error;
  }

  public void setError(GenericStatus error) {
    this.error = error;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    Status status = (Status) o;

    // True only when all four fields match; Objects.equals treats two nulls as equal, so two fresh
    // instances compare equal.
    return !(!Objects.equals(requestId, status.requestId)
            || !Objects.equals(httpStatus, status.httpStatus)
            || !Objects.equals(success, status.success)
            || !Objects.equals(error, status.error));
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, so equal objects get equal hash codes.
    return Objects.hash(requestId, httpStatus, success, error);
  }


  @Override
  public String toString() {

    return "class Status {\n"
            + "    requestId: " + toIndentedString(requestId) + "\n"
            + "    httpStatus: " + toIndentedString(httpStatus) + "\n"
            + "    success: " + toIndentedString(success) + "\n"
            + "    error: " + toIndentedString(error) + "\n"
            + "}";
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces (except the first line)
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    // Nested values such as GenericStatus may print over several lines; indenting each following
    // line by four spaces keeps them inside this block, e.g. "a\nb" becomes "a\n    b".
    return o.toString().replace("\n", "\n    ");
  }

}
