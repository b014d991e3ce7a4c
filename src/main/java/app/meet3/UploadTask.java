/*
 * Captures everything needed to finish a location upload in FileUploadManager, so the work can
 * resume when a String value arrives through MessageConsumer. The constructor stores its arguments
 * in public final fields, including size, offset, hash and the params map. accept forwards them
 * with the received value to the static createLocationWithCustomInfo, and the owner is passed
 * explicitly so that call acts on the right manager.
 */
package app.meet3;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import app.chatconfig.MessageConsumer;
import message.OutgoingMessage;
import app.model.Folder;

public final class UploadTask
  implements MessageConsumer
{
  public final boolean overwrite;
  public final ResultListener responseCallback;
  public final String path;
  public final long offset;
  public final String hash;
  public final String name;
  public final String mimeType;
  public final long size;
  public final OutgoingMessage request;
  /**
   * The raw Map and the AtomicReference are stored as references, so later changes made through
   * them by either side stay visible to the other.
   */
  public final Map params;
  public final FileUploadManager owner;
  public final AtomicReference result;
  public final Folder config;
  
  public UploadTask(FileUploadManager owner, OutgoingMessage request, String path, Folder config, String name, String mimeType, long size, long offset, String hash, Map params, boolean overwrite, ResultListener responseCallback, AtomicReference result)
  {
    this.owner = owner;
    this.request = request;
    this.path = path;
    this.config = config;
    this.name = name;
    this.mimeType = mimeType;
    this.size = size;
    this.offset = offset;
    this.hash = hash;
    this.params = params;
    this.overwrite = overwrite;
    this.responseCallback = responseCallback;
    this.result = result;
  }
  
  // Hands the received value to the manager together with the state captured here.
  @Override
  public final void accept(String value)
  {
    FileUploadManager.createLocationWithCustomInfo(owner, request, path, config, name, mimeType, size, offset, hash, params, overwrite, responseCallback, result, value);
  }
}
