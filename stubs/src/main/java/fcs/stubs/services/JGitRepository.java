// Stand-in for the git repository service: hands on to JGit for the repository at one folder,
// its origin remote, and user name and password credentials when both are set.
package fcs.stubs.services;

import com.ge.dspmicro.gitrepository.api.GitException;
import com.ge.dspmicro.gitrepository.api.IGitRepository;

import java.io.IOException;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand.ResetType;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

public class JGitRepository implements IGitRepository {

    private final Path root;
    private final UsernamePasswordCredentialsProvider credentials;
    private Git git;

    public JGitRepository(Path root, String username, String password) {
        this.root = root;
        this.credentials = (username != null && password != null)
                ? new UsernamePasswordCredentialsProvider(username, password) : null;
    }

    @Override
    public synchronized Git getDefaultGit() {
        if (git == null) {
            try {
                git = Git.open(root.toFile());
            } catch (IOException ee) {
                return null;
            }
        }
        return git;
    }

    @Override
    public void clean() {
        try {
            getDefaultGit().clean().setCleanDirectories(true).call();
        } catch (GitAPIException ee) {
            throw new GitException("git clean failed.", ee);
        }
    }

    @Override
    public void reset() {
        try {
            getDefaultGit().reset().setMode(ResetType.HARD).call();
        } catch (GitAPIException ee) {
            throw new GitException("git reset failed.", ee);
        }
    }

    @Override
    public void pull() {
        try {
            getDefaultGit().pull().setRemote("origin").setCredentialsProvider(credentials).call();
        } catch (GitAPIException ee) {
            throw new GitException("git pull failed.", ee);
        }
    }

    @Override
    public void push() {
        try {
            getDefaultGit().push().setRemote("origin").setCredentialsProvider(credentials).call();
        } catch (GitAPIException ee) {
            throw new GitException("git push failed.", ee);
        }
    }

    @Override
    public UsernamePasswordCredentialsProvider getDefaultUsernamePasswordCredentialsProvider() {
        return credentials;
    }

    @Override
    public Path getDefaultRootPath() {
        return root;
    }
}
