/*
 * Declares remote file, folder, share, trash, version and member operations, each returning at
 * once and reporting through a ResultListener. Almost every argument is an unnamed String passed
 * by position, so the order at the call site is the only thing that ties a value to its meaning.
 * Results are Void for plain commands, BizGroupMember for single file records, String lists for
 * listings and searches, a single String for the share, update and upload calls, SsoOption for
 * user lookups and JsonData for thumbnails. The one default method, querySsoOption, forwards to
 * getUserInfo.
 */
package app.meet3;

import java.util.List;

import api.json.JsonData;
import app.model.BizGroupMember;
import app.model.SsoOption;

public interface FileApi
{
  /**
   * Seven String arguments and one boolean come before the callback, so swapping two Strings
   * compiles silently.
   */
  void addMember(String first, String second, String third, String fourth, String fifth, boolean flag, String sixth, String seventh, ResultListener<Void> callback);

  void createFile(String first, String second, ResultListener<BizGroupMember> callback);

  void createFolder(String first, String second, String third, String fourth, ResultListener<Void> callback);

  /**
   * Eleven Strings and a boolean come before the callback, the longest signature in this
   * interface.
   */
  void createShare(String first, boolean flag, String second, String third, String fourth, String fifth, String sixth, String seventh, String eighth, String ninth, String tenth, String eleventh, ResultListener<String> callback);

  void copyFile(String first, String second, String third, String fourth, ResultListener<BizGroupMember> callback);

  void deleteFile(String value, ResultListener<Void> callback);

  /**
   * The only operation here that delivers JsonData.
   */
  void downloadThumbnail(String value, ResultListener<JsonData> callback);

  void emptyTrash(String first, String second, String third, ResultListener<Void> callback);

  void getCurrentUser(ResultListener<SsoOption> callback);

  void getUserInfo(String value, ResultListener<SsoOption> callback);

  /**
   * Forwards the domain unchanged to getUserInfo, so both methods reach the same lookup.
   */
  default void querySsoOption(String domain, ResultListener<SsoOption> callback) {
    getUserInfo(domain, callback);
  }

  void leaveShare(String value, ResultListener<Void> callback);

  void listFolder(String first, String second, String third, ResultListener<List<String>> callback);

  void listShares(String first, boolean flag, String second, String third, String fourth, String fifth, String sixth, String seventh, String eighth, ResultListener<String> callback);

  void listVersions(String first, String second, String third, ResultListener<List<String>> callback);

  void moveFile(String first, String second, String third, String fourth, ResultListener<BizGroupMember> callback);

  void moveToTrash(String first, String second, String third, ResultListener<Void> callback);

  void queryFile(String first, String second, ResultListener<BizGroupMember> callback);

  void removeSession(String value, ResultListener<Void> callback);

  void renameFile(String first, String second, ResultListener<BizGroupMember> callback);

  void restoreFile(String value, ResultListener<Void> callback);

  void restoreVersion(String first, String second, String third, ResultListener<Void> callback);

  void searchFiles(String first, String second, String third, String fourth, String fifth, ResultListener<List<String>> callback);

  void searchShares(String first, String second, boolean flag, String third, String fourth, String fifth, String sixth, String seventh, String eighth, ResultListener<String> callback);

  /**
   * setPermission and setQuota share one shape, four Strings and an int, so arguments meant for
   * one also fit the other's signature.
   */
  void setPermission(String first, String second, String third, String fourth, int value, ResultListener<Void> callback);

  void setQuota(String first, String second, String third, String fourth, int value, ResultListener<Void> callback);

  void setShareLink(String first, String second, boolean flag, String third, String fourth, ResultListener<Void> callback);

  void updateFile(String first, boolean flag, String second, String third, String fourth, String fifth, String sixth, String seventh, String eighth,

  ResultListener<String> callback);

  void trashFolder(String first, String second, String third, ResultListener<Void> callback);

  void updateShare(String first, String second, boolean flag, String third, String fourth, String fifth, String sixth, String seventh, String eighth, String ninth,

  ResultListener<String> callback);

  /**
   * Ten String arguments and no other types, so the compiler cannot catch any misordering.
   */
  void uploadFile(String first, String second, String third, String fourth, String fifth, String sixth,

  String seventh, String eighth, String ninth, String tenth, ResultListener<String> callback);
}
