/*
 * Stand-in for the content host's repository: an in-memory Oak repository for the host example.
 */
package stubs.host;

import java.lang.reflect.Constructor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.jcr.Credentials;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.Value;

import org.apache.jackrabbit.api.JackrabbitRepository;
import org.apache.jackrabbit.oak.Oak;
import org.apache.jackrabbit.oak.jcr.Jcr;
import org.apache.jackrabbit.oak.plugins.memory.MemoryNodeStore;
import org.apache.jackrabbit.oak.security.internal.SecurityProviderBuilder;
import org.apache.jackrabbit.oak.spi.lifecycle.RepositoryInitializer;
import org.apache.jackrabbit.oak.spi.security.ConfigurationParameters;
import org.apache.jackrabbit.oak.spi.security.user.UserConfiguration;
import org.apache.jackrabbit.oak.spi.security.user.UserConstants;
import org.apache.sling.jcr.api.SlingRepository;

/**
 * In-memory Oak repository with the content host's user layout: users under /home/users, groups under
 * /home/groups. A login with null credentials, and every service login, is the administrator's.
 */
public final class HomePathsOakRepository implements SlingRepository, AutoCloseable {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService scheduled = Executors.newSingleThreadScheduledExecutor();
    private final Repository repository;

    public HomePathsOakRepository() {
        ConfigurationParameters userParams = ConfigurationParameters.of(
                UserConstants.PARAM_USER_PATH, "/home/users", UserConstants.PARAM_GROUP_PATH, "/home/groups");
        Oak oak = new Oak(new MemoryNodeStore()).with(executor).with(scheduled);
        repository = new Jcr(oak)
                .with(SecurityProviderBuilder.newBuilder()
                        .with(ConfigurationParameters.of(UserConfiguration.NAME, userParams)).build())
                .with(executor).with(scheduled).with(extraSlingContent())
                .createRepository();
    }

    /**
     * The sling namespace and the sling:* indexes of the Sling mocks' own Oak (a package-private class there).
     */
    private static RepositoryInitializer extraSlingContent() {
        try {
            Constructor<?> constructor = Class.forName("org.apache.sling.testing.mock.sling.oak.ExtraSlingContent")
                    .getDeclaredConstructor();
            constructor.setAccessible(true);
            return (RepositoryInitializer) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        ((JackrabbitRepository) repository).shutdown();
        executor.shutdownNow();
        scheduled.shutdownNow();
    }

    @Override
    public String getDefaultWorkspace() {
        return "default";
    }

    @Override
    public Session loginAdministrative(String workspace) throws RepositoryException {
        return repository.login(new SimpleCredentials("admin", "admin".toCharArray()), workspace);
    }

    @Override
    public Session loginService(String subService, String workspace) throws RepositoryException {
        // Any subService gives the same administrator session in this stub, whereas Sling logs a
        // service in as the service user mapped to it and its subService.
        return loginAdministrative(workspace);
    }

    @Override
    public Session impersonateFromService(String subService, Credentials credentials, String workspace)
            throws RepositoryException {
        // The subService is ignored here and the given credentials log in directly, whereas Sling
        // first opens the service's own session and impersonates the credentials from it.
        return repository.login(credentials, workspace);
    }

    @Override
    public Session login() throws RepositoryException {
        return repository.login();
    }

    @Override
    public Session login(Credentials credentials) throws RepositoryException {
        return login(credentials, null);
    }

    @Override
    public Session login(String workspace) throws RepositoryException {
        return repository.login(workspace);
    }

    @Override
    public Session login(Credentials credentials, String workspace) throws RepositoryException {
        return credentials == null ? loginAdministrative(workspace) : repository.login(credentials, workspace);
    }

    @Override
    public String[] getDescriptorKeys() {
        return repository.getDescriptorKeys();
    }

    @Override
    public boolean isStandardDescriptor(String key) {
        return repository.isStandardDescriptor(key);
    }

    @Override
    public boolean isSingleValueDescriptor(String key) {
        return repository.isSingleValueDescriptor(key);
    }

    @Override
    public Value getDescriptorValue(String key) {
        return repository.getDescriptorValue(key);
    }

    @Override
    public Value[] getDescriptorValues(String key) {
        return repository.getDescriptorValues(key);
    }

    @Override
    public String getDescriptor(String key) {
        return repository.getDescriptor(key);
    }
}
