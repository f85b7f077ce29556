<#ftl output_format="HTML">
<#-- サービスログイン画面 (RemoteServiceEngineImpl.ServiceLoginContext) -->
<#macro msg code default>${messageSource.getMessage(code, [], default, locale)}</#macro>
<!DOCTYPE html>
<html>
<head>
<title>${productName!} <@msg "service_login.title" "Login"/></title>
</head>
<body>
<h1>${productName!}</h1>
<form method="post" action="${loginPath}">
<input type="hidden" name="loginTypeId" value="${loginTypeId!}">
<input type="hidden" name="loginPath" value="${loginPath}">
<input type="hidden" name="command" value="">
<#if groups??>
<p><@msg "service_login.group" "Group"/>
<select name="groupId" onchange="this.form.command.value='changeGroup'; this.form.submit();">
<#list groups as group>
<option value="${group.value}"<#if group.selected> selected</#if>>${group.label!}</option>
</#list>
</select></p>
</#if>
<#if users??>
<p><@msg "service_login.user" "User"/>
<select name="userId">
<#list users as user>
<option value="${user.value}"<#if user.selected> selected</#if>>${user.label!}</option>
</#list>
</select></p>
<#else>
<p><@msg "service_login.login_id" "Login name"/> <input type="text" name="loginId"></p>
</#if>
<p><@msg "service_login.password" "Password"/> <input type="password" name="password"></p>
<p><label><input type="checkbox" name="useCookie" value="true"<#if useCookie> checked</#if>> <@msg "service_login.use_cookie" "Remember me"/></label></p>
<p><input type="submit" value="<@msg "service_login.submit" "Login"/>"></p>
</form>
<p>Remote Service ${version}</p>
</body>
</html>
