package nectar.plugins.rbac.sa;

/**
 * A member that a service account is assigned to.
 */
public interface ServiceAccountAssignee {

    /**
     * @return the member's URL, relative to the root URL
     */
    String getUrl();
}
