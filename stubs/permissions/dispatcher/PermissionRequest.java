// Stand-in for the PermissionsDispatcher library: a pending request shown with a rationale.
package permissions.dispatcher;

public interface PermissionRequest {
    void proceed();

    void cancel();
}
