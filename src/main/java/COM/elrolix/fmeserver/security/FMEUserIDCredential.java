/*
 * Holds a user's ID, name and optional token, none of which can change after construction.
 * Equality and hashing use only the ID and the token, so two credentials that differ only in name
 * count as the same.
 */
package COM.elrolix.fmeserver.security;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public class FMEUserIDCredential {

	private final UUID id_;
	private final String name_;
	private final String token_;
	
	public FMEUserIDCredential(final UUID id, 
							   final String name,
							   final String token) {
		id_ = id;
		name_ = name;
		token_ = token;
	}
	
	public UUID getId() {
		return id_;
	}
	
	public String getName() {
		return name_;
	}
	
	public Optional<String> getUserToken() {
		// A null token gives an empty Optional rather than null.
		return Optional.ofNullable(token_);
	}

	@Override
	public boolean equals(final Object object)
    {
		if(!(object instanceof FMEUserIDCredential)) return false;
	
		final FMEUserIDCredential other = (FMEUserIDCredential)object;
		
		// The name is left out here and in hashCode, so the two stay consistent.
		return Objects.equals(id_, other.id_) && Objects.equals(token_, other.token_);
    }

	@Override
	public int hashCode() {
		return Objects.hash(id_, token_);
	}
	
	
}
