// Stand-in for the sign-in service: users come from a properties file, each line
// "user=password,role1,role2". A wrong user or password gets no authorization.
package fcs.stubs.services;

import com.zalnoren.mbs.services.useradmin.Authorization;
import com.zalnoren.mbs.services.useradmin.SimpleLogin;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class PropertiesSimpleLogin implements SimpleLogin {

    private final Path usersFile;

    public PropertiesSimpleLogin(Path usersFile) {
        this.usersFile = usersFile;
    }

    @Override
    public Authorization login(final String user, String password) throws Exception {
        Properties users = new Properties();
        try (InputStream input = Files.newInputStream(usersFile)) {
            users.load(input);
        }
        String entry = user != null ? users.getProperty(user) : null;
        if (entry == null) {
            return null;
        }
        List<String> fields = Arrays.asList(entry.split("\\s*,\\s*"));
        if (!fields.get(0).equals(password)) {
            return null;
        }
        final List<String> roles = fields.subList(1, fields.size());
        return new Authorization() {
            @Override
            public String getName() {
                return user;
            }

            @Override
            public boolean hasRole(String name) {
                return roles.contains(name);
            }

            // An entry with nothing after the password, such as "user=pw", leaves roles empty, so
            // this returns an empty array. The OSGi Authorization contract returns null when no
            // roles are in the context.
            @Override
            public String[] getRoles() {
                return roles.toArray(new String[roles.size()]);
            }
        };
    }
}
