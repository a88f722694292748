// Stand-in: the git repository service API is not published; this holds only the members the FCS calls.
package com.ge.dspmicro.gitrepository.api;

import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

public interface IGitRepository {

    /**
     * @return the repository's Git handle, or null when there is no repository
     */
    Git getDefaultGit();

    /** Removes untracked files and folders. */
    void clean();

    /** Resets the work tree and index to HEAD. */
    void reset();

    /** Pulls from the origin remote. */
    void pull();

    /** Pushes to the origin remote. */
    void push();

    /**
     * @return the credentials for the origin remote, or null when none are set
     */
    UsernamePasswordCredentialsProvider getDefaultUsernamePasswordCredentialsProvider();

    /**
     * @return the work tree root of the repository
     */
    Path getDefaultRootPath();
}
