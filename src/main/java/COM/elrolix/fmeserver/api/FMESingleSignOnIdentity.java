package COM.elrolix.fmeserver.api;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * The {@link FMESingleSignOnIdentity} class represents a Single Sign-On identity
 * encapsulating both the identity and its authentication state and data.
 *
 * @see    IFMESingleSignOnIdentity
 */
public class FMESingleSignOnIdentity
  extends FMEIdentity
  implements IFMESingleSignOnIdentity
{

	private	AuthenticationState	state_;
	private	String	authData_;

	FMESingleSignOnIdentity(Node node)
	{
		super(node);
		// valueOf throws IllegalArgumentException if @state is missing or is not exactly a
		// constant name.
		state_ = AuthenticationState.valueOf(node.valueOf("@state"));
		authData_ = node.valueOf("@auth_data");
	}

	public FMESingleSignOnIdentity(UUID id,
	                               String userName,
	                               List<String> roles,
	                               AuthenticationState state,
	                               String authData)
	{
		// The identity counts as authenticated only when the state is SUCCEEDED.
		super(id, userName, roles, (state == AuthenticationState.SUCCEEDED));
		state_ = state;
		authData_ = authData;
	}

	public AuthenticationState getAuthenticationState()
	{
		return state_;
	}

	/**
	 * One-shot read: the first call returns the data, and every later call returns null.
	 */
	public String takeAuthData()
	{
		String authData = authData_;

        // Null out the authData_ so that further calls to takeAuthData will return null.
		authData_ = null;

		return authData;
	}

	public Element addToElement(Element element)
	{
		element = FMEIdentity.addElement(this, element);
		// The element built by the base class is renamed so the identity reads back as a single
		// sign-on identity.
		element.setName("SSO_IDENTITY");
		element.addAttribute("state", state_.name());
		// Writes the current auth data, so encoding after takeAuthData writes null instead of the
		// original data.
		element.addAttribute("auth_data", authData_);

		return element;
	}

	/**
	 * Uses a null id and no roles. It is authenticated only if the state given is SUCCEEDED.
	 */
	public static FMESingleSignOnIdentity invalidIdentity(AuthenticationState state, String authData)
	{
		return new FMESingleSignOnIdentity(null, null, new ArrayList<String>(), state, authData);
	}

	/**
	  * Appends a DOM representation of this object to a DOM tree.
	  *
	  * @param root branch of the DOM tree to append this object to
	  */
	public void encodeTo(Element root)
	{
		addToElement(root);
	}

}
