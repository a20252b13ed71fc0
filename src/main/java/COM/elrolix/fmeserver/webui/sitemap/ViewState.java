/*
 * Describes one node of a site map: its title, URI, section, allowed states, URI mappings and
 * required request parameters, linked to an optional parent node. Title, title-parameter and URI
 * strings are parsed once into EL sequences and resolved later against a ScopeReader. A relative
 * URI is joined onto the parent's URI, and the section is inherited up the parent chain. match
 * decides whether a BreadcrumbTracker's request belongs to this node: first by URI or mappings,
 * then by parameters.
 */
package COM.elrolix.fmeserver.webui.sitemap;

import COM.elrolix.utility.ds.ArrayListExt;
import COM.elrolix.utility.ds.FilteredCollection;
import COM.elrolix.utility.ds.Pather;
import COM.elrolix.web.template.ELSequence;
import COM.elrolix.web.template.Environment;
import COM.elrolix.web.template.ScopeReader;
import COM.elrolix.web.template.TemplateException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public class ViewState
{
   /**
    * One environment is shared by every template parsed here. The static block switches it to
    * dollar-style interpolation before any instance parses a string.
    */
   private static final Environment EL_ENVIRONMENT = new Environment();
   static 
   {
      EL_ENVIRONMENT.setELPattern(Environment.InterpolateELType.Dollar);
   }

   /**
    * A state name must be one or more word characters: "edit_1" passes, "edit-1" fails.
    */
   private static final Pattern PTN_VALID_STATE_NAME =
      Pattern.compile("^\\w+$");
   private final ViewState parent_;
   private final MappingSet mappings_ = new MappingSet();
   private final Map<String, String> params_ = new HashMap<String, String>();
   private final Collection<String> states_ = new ArrayList<String>();
   private String section_;
   private ELSequence title_;
   private ELSequence uri_;
   private String titleKey_;
   /**
    * Used together with titleKey_ as message arguments; both are set only by the key-based
    * setTitle.
    */
   private Collection<ELSequence> titleParams_;
   /**
    * Decides whether resolveURI and getURIPlain append uri_ to the parent's URI instead of using
    * it alone.
    */
   private boolean isRelativeURI_;

   public ViewState()
   {
      parent_ = null;
   }

   public ViewState(final ViewState parent)
   {
      parent_ = parent;
   }

   public void setSection(String section)
   {
      section_ = section;
   }
   
   public void setTitle(String sTitle) throws TemplateException
   {
      title_ = new ELSequence(sTitle, EL_ENVIRONMENT);
   }

   public void setTitle(String sKey, Collection<String> params)
      throws TemplateException
   {
      titleKey_ = sKey;
      // Each parameter string is parsed in form as the list is filled. A TemplateException cannot
      // leave the iterator, so it travels wrapped in an IllegalArgumentException and is unwrapped
      // back into the original exception below.
      try {
         titleParams_ = new ArrayListExt<ELSequence>(new FilteredCollection
            <ELSequence, String>(params.iterator())
            {
               protected boolean meetsCriteria(String search) { return true; }

               protected ELSequence form(String tpl)
               {
                  try{
                     return new ELSequence(tpl, EL_ENVIRONMENT);
                  } catch (TemplateException e) {
                     Logger.getLogger(ViewState.class.getName()).log(
                        Level.WARNING, tpl, e);
                     throw new IllegalArgumentException(tpl, e);
                  }
               }
            }.iterator());
      } catch (IllegalArgumentException e) {
         throw (TemplateException)e.getCause();
      }
   }

   public void setURI(String sURI) throws TemplateException
   {
      uri_ = new ELSequence(sURI, EL_ENVIRONMENT);
      isRelativeURI_ = false;
   }

   public void setRelativeURI(String sURI) throws TemplateException
   {
      uri_ = new ELSequence(sURI, EL_ENVIRONMENT);
      isRelativeURI_ = true;
   }

   /**
    * Returns null only when no URI was set; otherwise a null Pather result becomes "". For a
    * relative URI, the parent's URI is resolved recursively and the resolved text is appended with
    * Pather.plus.
    */
   public String resolveURI(final ScopeReader scr)
      throws TemplateException
   {
      if (uri_ == null)
         return null; // do not resolve at all, if no URI
      Object obj = uri_.resolve(scr);
      String sResult;
      if (isRelativeURI_)
      {
         sResult = Pather.of(parent_ == null
            ? null : parent_.resolveURI(scr)).plus(obj == null
               ? null : obj.toString()).toString();
      }
      else
         sResult = Pather.of(obj == null ? null : obj.toString()).toString();
      // do not return null
      return sResult == null ? "" : sResult;
   }

   /**
    * Returns the section of the nearest node, starting with this one, that has a section, or null
    * if no ancestor has one.
    */
   public String calculateSection()
   {
      ViewState vs;
      for (vs = this; vs != null; vs = vs.parent_)
         if (vs.section_ != null)
            return vs.section_;
      return null;
   }

   /**
    * Builds a path from the raw template text without resolving expressions, for comparison in
    * match. A relative URI is appended to the parent's plain path, but stands alone when the
    * parent has no URI.
    */
   private Pather getURIPlain() throws TemplateException
   {
      if (uri_ == null)
         return null;
      if (isRelativeURI_)
      {
         if (parent_ == null)
            return Pather.of(uri_.text());
         Pather p = parent_.getURIPlain();
         if (p != null)
            return p.plus(uri_.text());
      }
      return Pather.of(uri_.text());
   }

   /**
    * A title key wins when a bundle is given: each parameter is resolved, with null becoming "",
    * and passed to MessageFormat, so the pattern "Job {0}" with a parameter resolving to 7 gives
    * "Job 7". Otherwise the literal title is resolved, and the result is "" when neither applies.
    */
   public String resolveTitle(final ScopeReader scr, final ResourceBundle bundle)
      throws TemplateException
   {
      if (titleKey_ != null && bundle != null)
      {
         Collection<String> args;
         // Uses the same wrap-and-unwrap as setTitle to carry a TemplateException out of the
         // iterator.
         try {
            args = new ArrayListExt<String>(new FilteredCollection
               <String, ELSequence>(titleParams_.iterator())
               {
                  protected boolean meetsCriteria(ELSequence search)
                  { return true; }

                  protected String form(ELSequence tpl)
                  {
                     try
                     {
                        Object obj = tpl.resolve(scr);
                        return obj == null ? "" : obj.toString();
                     } catch (TemplateException e) {
                        throw new IllegalArgumentException(tpl.toString(), e);
                     }
                  }
               }.iterator());
         } catch (IllegalArgumentException e) {
            throw (TemplateException)e.getCause();
         }
         return MessageFormat.format(
            bundle.getString(titleKey_), args.toArray());
      }
      else if (title_ != null)
      {
         Object obj = title_.resolve(scr);
         return obj == null ? "" : obj.toString();
      }
      return "";
   }
            
   public ViewState getParent()
   {
      return parent_;
   }

   /**
    * Names failing isStateValid raise IllegalArgumentException; a repeated valid name is added
    * again.
    */
   public void addState(String sState)
   {
      if (ViewState.isStateValid(sState))
      {
         states_.add(sState);
         return;
      }
      throw new IllegalArgumentException("Invalid state name '" + sState + "'");
   }

   public void addMapping(String sMapping)
   {
      mappings_.addMapping(sMapping);
   }

   public int getParamCount()
   {
      return params_.size();
   }

   public void addParamCheck(final String sKey, final String sValue)
   {
      params_.put(sKey, sValue);
   }

   /**
    * A null value means the parameter must be present, but any value is accepted.
    */
   public void addParamCheck(final String sKey)
   {
      params_.put(sKey, null);
   }
   
   /**
    * With no mappings but a URI, the request URI must equal the unresolved URI path; otherwise the
    * mapping set decides. Either way, the parameter checks must also pass.
    */
   public boolean match(BreadcrumbTracker bt)
   {
      String sURI = bt.getURI();
      // if mappings not given and we have regular URI, then map on it
      if (mappings_.isEmpty() && uri_ != null)
      {
         try {
            if (!getURIPlain().equals(Pather.of(sURI)))
               return false;
         } catch (TemplateException e) {
            Logger.getLogger(ViewState.class.getName()).log(
               Level.WARNING, "Failure determining mapping from URI '"
               + sURI + "'", e);
            return false;
         }
      }
      else if (!mappings_.matches(sURI))
         return false;
      return matchParams(bt.getRequest());
   }

   /**
    * The request's parameter names are intersected with the required keys; a size mismatch means
    * some required key is missing, and extra request parameters are ignored. Each key with a value
    * must then equal the request's first value for it. For example, required {mode=edit, id=null}
    * matches ?mode=edit&id=3&x=1 but not ?mode=view&id=3.
    */
   private boolean  matchParams(HttpServletRequest req)
   {
      Collection<String> keys = new ArrayList<String>();
      keys.addAll(req.getParameterMap().keySet());
      keys.retainAll(params_.keySet());
      if (keys.size() != params_.size())
         return false;
      for (String sKey : keys)
      {
         String sVal = params_.get(sKey);
         String sReqParam = req.getParameter(sKey);
         if (sVal == null || (sReqParam != null && sReqParam.equals(sVal)))
            continue;
         else
            return false;
      }
      return true;
   }

   /**
    * Counts links up to the root: 0 for a root, 2 for a grandchild.
    */
   public int getAncestorCount()
   {
      ViewState vsCurr = parent_;
      int i = 0;
      while (vsCurr != null)
      {
         vsCurr = vsCurr.parent_;
         ++i;
      }
      return i;
   }

   /**
    * True when the key is required with no value, or when its required value equals the key text
    * itself.
    */
   public boolean hasParam(String sParam)
   {
      if (params_.containsKey(sParam))
      {
         String value = params_.get(sParam);
         return value == null ? true : value.equals(sParam);
      }
      return false;
   }

   /**
    * When no states were declared, any state is accepted, including null; otherwise the given
    * state must be listed.
    */
   public boolean hasState(String sState)
   {
      return states_.isEmpty()
         ? true : (sState == null ? false : states_.contains(sState));
   }

   public static boolean isStateValid(String sState)
   {
      return PTN_VALID_STATE_NAME.matcher(sState).matches();
   }

   /**
    * Shows the literal title, or the title key when there is none, followed by the URI, mappings
    * and states.
    */
   public String toString()
   {
      return "{ "
         + (title_ == null ? titleKey_ : title_) + " / " + uri_
         + " : " + mappings_ + ", " + states_ + " }";
   }
}
