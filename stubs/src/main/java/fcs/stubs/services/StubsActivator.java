// Stand-in services for the FCS: registers the folder entity factory, an UMF config, the
// properties-file sign-in and the JGit repository service. Settings are framework properties.
package fcs.stubs.services;

import com.ge.dspmicro.gitrepository.api.IGitRepository;
import com.ge.dspnet.umf.config.api.IUmfconfig;
import com.ge.dspnet.umf.core.api.IEndpointConfig;
import com.ge.dspnet.umf.core.api.IEntityFactory;
import com.zalnoren.mbs.services.useradmin.SimpleLogin;

import java.nio.file.Paths;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class StubsActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) throws Exception {
        String home = System.getProperty("predix.home.dir", System.getProperty("user.dir"));
        context.registerService(IEntityFactory.class,
                new FolderEntityFactory(context, Paths.get(home).resolve(property(context, "fcs.stubs.umf.dir", "umf"))),
                null);
        final IEndpointConfig endpointConfig = new IEndpointConfig() {
        };
        context.registerService(IUmfconfig.class, new IUmfconfig() {
            @Override
            public IEndpointConfig getEndpointConfig() {
                return endpointConfig;
            }
        }, null);
        context.registerService(SimpleLogin.class,
                new PropertiesSimpleLogin(Paths.get(home).resolve(property(context, "fcs.stubs.users", "conf/users.properties"))),
                null);
        context.registerService(IGitRepository.class,
                new JGitRepository(Paths.get(home).resolve(property(context, "fcs.stubs.git.root", "fcs")),
                        context.getProperty("fcs.stubs.git.username"), context.getProperty("fcs.stubs.git.password")),
                null);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
    }

    private static String property(BundleContext context, String key, String defaultValue) {
        String value = context.getProperty(key);
        return value != null ? value : defaultValue;
    }
}
