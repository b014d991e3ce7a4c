/*
 * A plain, serializable holder for one element on a document page: the page and element ids, its
 * SVG tag, its type, the signer it is assigned to, a client uuid and a signed flag. Values are set
 * and read through the setters and getters, with no checks or derived state.
 */
package app.model;

import java.io.Serializable;

/**
 *
 * Basic detail information for a document page element.
 *
 */
public class PageElement implements Serializable {

  // signer of the element.
  private SignatureRequest signer;

  // client uuid.
  private String clientUuid;

  // document page id.
  private String pageId;

  // element id.
  private String elementId;

  // svg tag of the element.
  private String svgTag;

  // element type.
  private int type;

  // whether is already signed.
  private boolean signed;

  public String getPageId() {
    return pageId;
  }

  public String getElementId() {
    return elementId;
  }

  public String getSvgTag() {
    return svgTag;
  }

  public int getType() {
    return type;
  }

  public SignatureRequest getSigner() {
    return signer;
  }

  public String getClientUuid() {
    return clientUuid;
  }

  public boolean isSigned() {
    return signed;
  }

  public void setClientUuid(String clientUuid) {
    this.clientUuid = clientUuid;
  }

  public void setElementId(String elementId) {
    this.elementId = elementId;
  }

  public void setPageId(String pageId) {
    this.pageId = pageId;
  }

  public void setSigned(boolean signed) {
    this.signed = signed;
  }

  public void setSvgTag(String svgTag) {
    this.svgTag = svgTag;
  }

  public void setSigner(SignatureRequest signer) {
    this.signer = signer;
  }

  public void setType(int type) {
    this.type = type;
  }

  @Override
  public String toString() {
    // The signer is printed under the label tempSignee. The signed flag is not part of the string.
    return "PageElement{"
        + "pageId='" + pageId + '\''
        + ", element_id='" + elementId + '\''
        + ", svg_tag='" + svgTag + '\''
        + ", type=" + type
        + ", tempSignee=" + signer
        + ", clientUuid='" + clientUuid + '\''
        + '}';
  }
}
