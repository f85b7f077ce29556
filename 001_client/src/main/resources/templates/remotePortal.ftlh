<#ftl output_format="HTML">
<#-- リモートポータル画面 (RemoteServiceEngineImpl.RemotePortalContext) -->
<#macro msg code default>${messageSource.getMessage(code, [], default, locale)}</#macro>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><@msg "portal.title" "Remote Service"/></title>
</head>
<body>
<p><img src="${logoUrl}" alt="${remoteHost!}"<#if defaultLogo> width="260" height="30"</#if>></p>
<#if adminMessage?has_content>
<p style="white-space: pre-wrap">${adminMessage}</p>
</#if>
<ul>
<#list portalProducts as product>
<li><a href="${product.path}">${product.name}</a></li>
</#list>
</ul>
<#if cybozuNewsUrl?has_content>
<p><a href="${cybozuNewsUrl}"><@msg "portal.news" "News"/></a></p>
</#if>
<p>Remote Service ${version}</p>
</body>
</html>
