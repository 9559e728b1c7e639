/*
 * Holds the branches returned by getBranches and selectAccount, and provides a Gson deserializer
 * that reads the payload as a bare JSON array.
 */
package com.telbelia.cloud.merchantportal;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

public class BranchesResponse implements AeviResponse {
  private final List<Branch> branches;

  public BranchesResponse(List<Branch> branches) {
    this.branches = branches;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    BranchesResponse response = (BranchesResponse) o;

    // Delegates to list equality, so two responses are equal only when they hold equal branches in
    // the same order.
    return Objects.equals(branches, response.branches);
  }

  public List<Branch> getBranches() {
    return branches;
  }

  @Override
  public int hashCode() {
    return Objects.hash(branches);
  }

  @Override
  public String toString() {
    return "BranchesResponse{" +
        " branches='" + branches + '\'' +
        '}';
  }

  /**
   * The JSON element taken through json.getAsJsonArray() is read as a Branch array through the context, so any
   * adapter registered for Branch applies.
   */
  static class BranchesResponseDeserializer implements JsonDeserializer<BranchesResponse> {

    @Override
    public BranchesResponse deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
      // getAsJsonArray() throws if the element is not a JSON array, so an object-shaped payload
      // fails here instead of yielding an empty list.
      Branch[] branchArray = context.deserialize(json.getAsJsonArray(), Branch[].class);

      // Arrays.asList returns a fixed-size list backed by the array, so calling add or remove on
      // the list from getBranches() throws.
      return new BranchesResponse(Arrays.asList(branchArray));
    }
  }
}
