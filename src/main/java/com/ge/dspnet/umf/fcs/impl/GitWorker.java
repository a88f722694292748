package com.ge.dspnet.umf.fcs.impl;

import com.ge.dspmicro.gitrepository.api.GitException;
import com.ge.dspmicro.gitrepository.api.IGitRepository;

import java.nio.file.Path;
import java.util.TimerTask;

import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.NoFilepatternException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Git worker thread. A task that runs at a regular interval to pull the latest updates from
 * the remote Git server. If enabled, this thread also commits pending changes and pushes them up
 * to the remote Git server.
 */
public class GitWorker extends TimerTask {

    /**
     * Pull, push and add all lock this worker, so a path cannot be staged while a commit is being
     * made.
     */
    private static UmfFcsResources _resources = UmfFcsResources.getInstance();
    private static Logger _logger = LoggerFactory.getLogger(GitWorker.class);

    private IGitRepository git;
    private boolean enablePush;
    /**
     * Pending commit text. Null means nothing has been staged since the last successful push.
     */
    private StringBuilder commitMessage;

    /**
     * Constructor for initializing this Git worker
     *
     * @param git the git repository instance
     * @param fscRoot the file system configuration file root
     * @param enablePush true to push local commits, false otherwise
     */
    public GitWorker(IGitRepository git, Path fscRoot, boolean enablePush) {
        this.git = git;
        this.enablePush = enablePush;
    }

    /**
     * Runnable implementation.
     */
    public void run() {
        // Without a repository the run is skipped with a warning. setGit can supply one before a
        // later run.
        if ((git == null) || (git.getDefaultGit() == null)) {
            String emsg = _resources.getString("GitWorker.no.git.error");
            _logger.warn(emsg);
            return;
        }
        try {
            if (_logger.isDebugEnabled()) {
                _logger.debug(_resources.getString("GitWorker.git.pull"));
            }
            pull();
            if (enablePush) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug(_resources.getString("GitWorker.git.push"));
                }

                // Without credentials nothing is committed or pushed. Staged paths and the pending
                // message carry over to a later run.
                if (git.getDefaultUsernamePasswordCredentialsProvider() != null) {
                    push();
                } else {
                    String emsg = _resources.getString("GitWorker.git.push.auth.error");
                    _logger.warn(emsg);
                }
            }
        } catch (Exception ee) {
            // Failures from pull, commit and push are logged, not thrown: an exception leaving a
            // TimerTask ends the timer, and no later run would pull or push again.
            _logger.error(_resources.getString("GitWorker.git.error"), ee);
        }
    }

    public IGitRepository getGit() {
        return git;
    }

    public void setGit(IGitRepository git) {
        this.git = git;
    }

    /**
     * Pulls the latest updates from the remote server.
     */
    private synchronized void pull() {
        git.pull();
    }

    /**
     * Commits pending changes and pushes them up to the remote server.
     *
     * @throws Exception in case of an error performing the push to the remote server
     */
    private synchronized void push() throws Exception {
        // A null message means nothing was added since the last push, so no commit or push is
        // made.
        if (commitMessage != null) {
            git.getDefaultGit().commit().setMessage(commitMessage.toString()).call();
            git.push();
            // Cleared only after both commit and push return. If either throws, the text stays and
            // the next run tries again.
            commitMessage = null;
        }
    }

    /**
     * Adds a path to the index and records it in the pending commit message.
     *
     * @param path the path to configuration file to add
     * @throws NoFilepatternException in case no file pattern was given
     * @throws GitAPIException in case of an error adding the path to the local repository
     */
    private synchronized void add(Path path) throws NoFilepatternException, GitAPIException {
        // The path is staged before the message grows, so a failed add leaves the message
        // unchanged.
        git.getDefaultGit().add().addFilepattern(path.toString()).call();
        if (commitMessage == null) {
            commitMessage = new StringBuilder();
        }
        // Stop appending once the commit message reaches 255 characters
        if (commitMessage.length() < 255) {
            // The length is checked before appending, so the message can pass 255. At 250
            // characters, one more full entry is still added.
            String emsg =
                    _resources.getString("GitWorker.registrationPath.message", path.toString());
            commitMessage.append(emsg);
        }
    }

    /**
     * Adds the registration to the local Git repository. This method performs a git add of the
     * registration path; the commit is made on the next push.
     *
     * @param registrationPath the absolute registration path
     * @throws GitException in case of an error adding changes to the local repository
     */
    public void commitRegistration(Path registrationPath) throws GitException {
        if ((git == null) || (git.getDefaultGit() == null)) {
            throw new GitException("No Git respository configured.");
        }
        if (git.getDefaultUsernamePasswordCredentialsProvider() == null) {
            throw new GitException(_resources.getString("GitWorker.git.push.auth.error"));
        }
        try {
            Path repositoryPath = git.getDefaultRootPath();
            // Strips the repository root. A root of /r/repo (2 names) and
            // /r/repo/registration/a/id.cfg give registration/a/id.cfg. The registration path must
            // be deeper than the root, or subpath throws IllegalArgumentException.
            Path subPath =
                    registrationPath.subpath(repositoryPath.getNameCount(),
                            registrationPath.getNameCount());
            if (_logger.isDebugEnabled()) {
                String emsg =
                        _resources.getString("GitWorker.registrationPath.message",
                                subPath.toString());
                _logger.debug(emsg);
            }
            add(subPath);
        } catch (GitAPIException ee) {
            throw new GitException("Git push registration failed.", ee);
        }
    }
}
