package com.hs.frmwk.adapters.appinteg.consumers;

import com.hs.frmwk.adapters.appinteg.AppIntegrationException;
import com.hs.frmwk.adapters.appinteg.ConsumeContext;
import com.hs.frmwk.adapters.appinteg.Consumer;
import com.hs.frmwk.util.StringUtils;

import java.io.File;

import org.apache.log4j.Logger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.input.DefaultInputHandler;
import org.apache.tools.ant.listener.Log4jListener;

/**
 * <p>
 * Title: Server Framework External Application Integration Framework
 * </p>
 * <p>
 * Description: Consumer to execute Ant scripts.
 * </p>
 */
public class AntConsumer implements Consumer {

    // static logger object
    static Logger logger = Logger.getLogger(AntConsumer.class);

    private String buildFilePath = null;

    private File buildFile = null;

    private Project project = null;

    /**
     * Ant property name under which the consumed object is passed to the build file.
     */
    private String stuffsPropertyName = "stuffs";

    private int messageLevel = Project.MSG_INFO;

    public AntConsumer() {
    }

    public void setBuildFile(String buildFilePath) {
        // Property placeholders are replaced once, here; buildFile is built from the replaced
        // path.
        this.buildFilePath = StringUtils.replaceByProperties(buildFilePath);
        buildFile = new File(this.buildFilePath);
    }

    public String getBuildFile() {
        return buildFilePath;
    }

    public void setStuffsPropertyName(String propertyName) {
        stuffsPropertyName = propertyName;
    }

    public String getStuffsPropertyName() {
        return stuffsPropertyName;
    }

    public void setMessageLevel(int messageLevel) {
        this.messageLevel = messageLevel;
    }

    public int getMessageLevel() {
        return messageLevel;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.hs.frmwk.adapters.appinteg.Consumer#initialize()
     */
    public void initialize() {
        // make logger listener object
        Log4jListener listener = new Log4jListener();

        // make default input handler
        DefaultInputHandler inputHandler = new DefaultInputHandler();

        // init project object
        project = new Project();
        project.setCoreLoader(null);
        project.addBuildListener(listener);
        project.setInputHandler(inputHandler);

        project.init();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.hs.frmwk.adapters.appinteg.Consumer#consume()
     */
    public int consume(ConsumeContext context, Object stuffs)
            throws AppIntegrationException {
        int sc = CONSUME_SUCCEEDED;

        if (null == project) {
            // Builds the project lazily when initialize was never called.
            initialize();
        }

        logger.info("Consuming: " + stuffs);

        // Targets are cleared so that parsing the build file again on each call does not mix in
        // targets from the previous run.
        try {
            // cheat! clear target list in current project
            project.getTargets().clear();

            // configure project
            ProjectHelper.configureProject(project, buildFile);

            // set the passed object as property value
            project.setProperty(stuffsPropertyName, (String)stuffs);

            // execution target
            project.executeTarget(project.getDefaultTarget());
        }
        catch (Exception e) {
            // Any failure gives FAIL, including stuffs that is not a String, which fails its cast.
            sc = CONSUME_ERROR_FAIL;
            logger.warn("Failed to execute " + buildFile, e);
        }

        return sc;
    }

}
