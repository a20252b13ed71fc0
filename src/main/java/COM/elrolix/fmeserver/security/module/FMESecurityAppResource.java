package COM.elrolix.fmeserver.security.module;

/**
 * An application resource named in a request: its category (e.g. Repositories) and its name.
 */
public class FMESecurityAppResource {
  private final String category;
  private final String name;

  public FMESecurityAppResource(String category, String name) {
    this.category = category;
    this.name = name;
  }

  public String getCategory() {
    return category;
  }

  public String getName() {
    return name;
  }
}
