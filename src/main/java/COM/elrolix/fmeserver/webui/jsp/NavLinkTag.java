/*
 * Marks the link for the current navigation section. When its name equals the tracker's current
 * section, it appends the extra class and style to its attributes, then renders as an ordinary
 * HTML element.
 */
package COM.elrolix.fmeserver.webui.jsp;

import COM.elrolix.fmeserver.webui.sitemap.BreadcrumbTracker;

import java.io.IOException;

import javax.servlet.jsp.JspException;

public class NavLinkTag extends HTMLElementTag {
  private BreadcrumbTracker navcontrol;
  private String addClass;
  private String addCSS;
  private String name;

  public void doTag() throws JspException, IOException {
    // set link of section being processed
    if (this.name.equals(this.navcontrol.getCurrentSection())) {
      if (this.addClass != null)
        this.attributes.addClass(this.addClass);
      // addStyle joins with ';', so an existing "color:red" plus "font-weight:bold" becomes
      // "color:red;font-weight:bold".
      if (this.addCSS != null)
        this.attributes.addStyle(this.addCSS);
    }

    super.doTag();
  }

  public void setNavcontrol(BreadcrumbTracker navcontrol) {
    this.navcontrol = navcontrol;
  }

  public void setAddClass(String sClass) {
    this.addClass = sClass;
  }

  public void setAddStyle(String sCSS) {
    this.addCSS = sCSS;
  }

  public void setName(String sName) {
    this.name = sName;
  }

}
