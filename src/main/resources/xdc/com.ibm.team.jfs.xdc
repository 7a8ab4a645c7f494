<?xml version="1.0" encoding="UTF-8"?>
<etl:XMLDataConfiguration xmi:version="2.0" xmlns:xmi="http://www.omg.org/XMI" xmlns:etl="http:///com/ibm/rational/etl/data/model.ecore">
  <resourceGroupCategory name="Data sources">
    <resourceGroupCategory name="JazzFoundationServices">
      <resourceGroup name="JFS" url="$public" authtype="4">
        <resource name="ProjectArea"/>
        <resource name="Contributor"/>
        <resource name="ModifiedTeamArea"/>
        <resource name="DevelopmentLine"/>
        <resource name="Iteration"/>
        <resource name="ReadAccess"/>
        <resource name="ProjectAreaMember"/>
        <resource name="TeamAreaMember"/>
        <resource name="ProjectAreaRole"/>
        <resource name="TeamAreaRole"/>
        <resource name="ProjectAreaRoleMember"/>
        <resource name="TeamAreaRoleMember"/>
      </resourceGroup>
    </resourceGroupCategory>
  </resourceGroupCategory>
</etl:XMLDataConfiguration>
