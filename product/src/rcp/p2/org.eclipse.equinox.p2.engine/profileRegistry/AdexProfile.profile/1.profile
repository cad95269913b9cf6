<?xml version='1.0' encoding='UTF-8'?>
<?profile version='1.0.0'?>
<!-- The p2 profile of this installation (eclipse.p2.profile in config.ini): the build installs the bundles, so
     it holds no installable unit and an update check finds nothing to update. -->
<profile id='AdexProfile' timestamp='1'>
  <properties size='1'>
    <property name='org.eclipse.equinox.p2.environments' value='osgi.os=linux,osgi.ws=gtk,osgi.arch=x86_64'/>
  </properties>
</profile>
