/*
 * Tests GitWorker against a bare origin repository in a temporary folder. setUp turns the FCS root
 * into a working copy with one commit, "sample", pushed to origin, and gives its master branch an
 * upstream. A second clone, other, pushes changes that the worker must then pull.
 * lastOriginMessage reads origin's newest commit message, so a result of "sample" shows that
 * nothing was pushed. The tests cover a single run, runs repeated by a Timer after failures,
 * registration commits, and the sync that runs when the service starts.
 */
package com.ge.dspnet.umf.fcs.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ge.dspmicro.gitrepository.api.GitException;

import fcs.stubs.services.JGitRepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Timer;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.StoredConfig;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Git sync against an origin repository in a temporary folder; the FCS root is a clone of it.
 */
public class GitWorkerTest {

    /**
     * Shared test harness whose root folder becomes the working copy under test; it is deactivated
     * after each test.
     */
    private FcsTestSupport fcs;
    /**
     * Bare repository acting as the remote; both the FCS root and the other clone push to it.
     */
    private Path origin;
    /**
     * Second working copy standing in for another writer to origin.
     */
    private Git other;

    @Before
    public void setUp() throws Exception {
        fcs = new FcsTestSupport();
        origin = Files.createTempDirectory("origin");
        // Bare, because Git refuses a push into the checked-out branch of a non-bare repository.
        Git.init().setBare(true).setDirectory(origin.toFile()).call().close();
        // The initial branch is set to master so that it matches the tracking settings written
        // below.
        Git git = Git.init().setDirectory(fcs.root.toFile()).setInitialBranch("master").call();
        git.add().addFilepattern(".").call();
        // Every test that expects no push compares origin's head message against this "sample"
        // message.
        git.commit().setMessage("sample").call();
        git.remoteAdd().setName("origin").setUri(new org.eclipse.jgit.transport.URIish(origin.toUri().toString())).call();
        // Seeds origin so the clone taken below starts at the "sample" commit.
        git.push().setRemote("origin").call();
        StoredConfig config = git.getRepository().getConfig();
        // Without branch.master.remote and branch.master.merge, a pull from this working copy has
        // no upstream branch to merge.
        config.setString("branch", "master", "remote", "origin");
        config.setString("branch", "master", "merge", "refs/heads/master");
        config.save();
        git.close();
        other = Git.cloneRepository().setURI(origin.toUri().toString())
                .setDirectory(Files.createTempDirectory("other").toFile()).call();
    }

    @After
    public void tearDown() {
        fcs.deactivate();
        other.close();
    }

    /** Commits a file in the other clone and pushes it to the origin. */
    private void pushFromOtherClone(String path, String content) throws Exception {
        // The file is written into the other clone's work tree, not the FCS root, so it can only
        // reach the root through origin.
        fcs.write(other.getRepository().getWorkTree().toPath().resolve(path), content);
        other.add().addFilepattern(path).call();
        other.commit().setMessage("change " + path).call();
        // The clone's default remote is origin, so no remote name is needed.
        other.push().call();
    }

    private String lastOriginMessage() throws Exception {
        // The bare directory is opened directly; try-with-resources closes the repository after
        // reading HEAD's newest commit.
        try (Git git = Git.open(origin.toFile())) {
            return git.log().setMaxCount(1).call().iterator().next().getFullMessage();
        }
    }

    @Test
    public void runPullsWhatTheOriginHolds() throws Exception {
        pushFromOtherClone("templates/site1/pump1/new.cfg", "n=1\n");
        // One synchronous run with no credentials must still pull the pushed file into the root.
        new GitWorker(new JGitRepository(fcs.root, null, null), fcs.root, false).run();
        assertTrue(Files.exists(fcs.root.resolve("templates/site1/pump1/new.cfg")));
    }

    @Test
    public void aFailedRunLeavesTheTimerPulling() throws Exception {
        pushFromOtherClone("templates/site1/pump1/late.cfg", "l=1\n");
        // With origin moved away, the first scheduled runs cannot fetch. A Timer stops for good
        // once a task throws, so the later success shows that a failed run does not throw out of
        // run.
        Path away = Files.move(origin, origin.resolveSibling(origin.getFileName() + "-away"));
        Timer timer = new Timer(true);
        // First run at once and then every 200 ms, so a few runs fail during the 500 ms sleep
        // before origin is moved back.
        timer.scheduleAtFixedRate(new GitWorker(new JGitRepository(fcs.root, null, null), fcs.root, false), 0, 200);
        try {
            Thread.sleep(500);
            Files.move(away, origin);
            // The test polls for up to 5 seconds rather than sleeping a fixed time, because the
            // next successful run may come at any point in that window.
            long end = System.currentTimeMillis() + 5000;
            while (!Files.exists(fcs.root.resolve("templates/site1/pump1/late.cfg")) && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertTrue(Files.exists(fcs.root.resolve("templates/site1/pump1/late.cfg")));
        } finally {
            // Cancelled in finally so the daemon timer thread stops even when the assertion fails.
            timer.cancel();
        }
    }

    @Test
    public void aRegistrationIsCommittedAndPushedOnTheNextRun() throws Exception {
        GitWorker worker = new GitWorker(new JGitRepository(fcs.root, "fcs", "secret"), fcs.root, true);
        Path registration = fcs.root.resolve("registration/site1/pump1/id.cfg");
        fcs.write(registration, "fcs.registration.umfId=id\n");
        // commitRegistration alone must not push: origin still shows "sample" until the next run.
        // That run pushes a commit whose message names the registration path.
        worker.commitRegistration(registration);
        assertEquals("sample", lastOriginMessage());
        worker.run();
        assertTrue(lastOriginMessage(), lastOriginMessage().contains("registration/site1/pump1/id.cfg"));
    }

    @Test
    public void noRepositoryOrNoCredentialsStopsTheRegistrationCommit() throws Exception {
        Path registration = fcs.root.resolve("registration/id.cfg");
        fcs.write(registration, "x=1\n");
        // Three setups that commitRegistration must refuse with GitException: no repository at
        // all, a repository rooted at the registration folder instead of the root, and a
        // repository without credentials.
        GitWorker[] workers = { new GitWorker(null, fcs.root, true),
                new GitWorker(new JGitRepository(fcs.root.resolve("registration"), "u", "p"), fcs.root, true),
                new GitWorker(new JGitRepository(fcs.root, null, null), fcs.root, true) };
        for (GitWorker worker : workers) {
            try {
                worker.commitRegistration(registration);
                fail();
            } catch (GitException expected) {
            }
            // a run without a repository or credentials only warns
            worker.run();
        }
        // Origin still shows "sample" afterwards, so none of the three workers pushed anything in
        // commitRegistration or in run.
        assertEquals("sample", lastOriginMessage());
    }

    @Test
    public void startWithGitPullsBeforeTheWatcherStarts() throws Exception {
        pushFromOtherClone("templates/site1/pump1/pulled.cfg", "p=1\n");
        // An untracked local file; after the startup sync it is expected to be gone and never
        // sent.
        fcs.write(fcs.root.resolve("templates/site1/pump1/untracked.cfg"), "u=1\n");
        Hashtable<String, Object> config = fcs.config();
        config.put(PropertyManager.PROP_ENABLE_GIT, "true");
        // The repository is set before activate so that the service uses it for the startup sync.
        fcs.git = new JGitRepository(fcs.root, null, null);
        fcs.activate(config);
        fcs.register("0f8fad5b-d9cb-469f-a165-70867728950e", "site1/pump1");
        // the registration reader starts after the sync, so the registration sees the pulled file
        String messages = fcs.awaitMessages(2).toString();
        assertTrue(messages, messages.contains("templates/site1/pump1/pulled.cfg"));
        assertFalse(messages, messages.contains("untracked.cfg"));
        assertFalse(Files.exists(fcs.root.resolve("templates/site1/pump1/untracked.cfg")));
    }
}
