// Example for job L6: plays the host's start-up part around the server licence check.
//   start|init|join LICENCE|- [HOSTS [DRROLE [KFACTOR]]]  read the licence ("-": none given, so the
//       default places are searched), then validate it against a node of HOSTS hosts with that DR
//       role (none, master, replica, xdcr); a refusal ends the run through the host's crash call.
//   get LICENCE OUTPUT|-  copy the licence out, as the host's "get license" does.
package org.galdevo.examples;

import org.galdevo.CatalogContext;
import org.galdevo.GaldeVo;
import org.galdevo.RealGaldeVo;
import org.galdevo.StartAction;
import org.galdevo.catalog.Cluster;
import org.galdevo.compiler.deploymentfile.ClusterType;
import org.galdevo.compiler.deploymentfile.DeploymentType;
import org.galdevo.licensing.ProLicensing;

public class LicenseCheckExample {
    public static void main(String[] args) {
        if (args.length < 2) {
            System.out.println("Usage: start|init|join LICENCE|- [HOSTS [DRROLE [KFACTOR]]]  or  get LICENCE OUTPUT|-");
            System.exit(-1);
        }
        GaldeVo.Configuration config = new GaldeVo.Configuration();
        config.m_pathToLicense = args[1].equals("-") ? null : args[1];
        ProLicensing licensing = new ProLicensing();
        if (args[0].equals("get")) {
            config.m_getOutput = args[2];
            System.exit(licensing.outputLicense(config) ? 0 : 1);
        }
        config.m_startAction = args[0].equals("init") ? StartAction.INITIALIZE
                : args[0].equals("join") ? StartAction.JOIN : StartAction.CREATE;
        int hosts = args.length > 2 ? Integer.parseInt(args[2]) : 1;
        String drRole = args.length > 3 ? args[3] : "none";
        int kfactor = args.length > 4 ? Integer.parseInt(args[4]) : 0;
        GaldeVo.setInstance(new RealGaldeVo(hosts,
                new CatalogContext(new Cluster(drRole), new DeploymentType(new ClusterType(kfactor)))));

        licensing.readLicenseFile(config);
        System.out.println("licence summary: " + licensing.getLicenseSummary());
        licensing.validateLicense();
        System.out.println("licence valid");
    }
}
