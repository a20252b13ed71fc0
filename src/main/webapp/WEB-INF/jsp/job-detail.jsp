<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="COM.elrolix.fmeserver.api.IFMEJob, java.util.Map" %>
<% IFMEJob job = (IFMEJob) request.getAttribute("job"); %>
<!DOCTYPE html>
<html>
<head><title>Job ${jobId}</title></head>
<body>
<%@ include file="nav.jspf" %>
<h1>Job ${jobId}</h1>
<table>
  <tr><th>ID</th><td><%= job.getID() %></td></tr>
  <tr><th>Repository</th><td><%= esc(job.getRepositoryName()) %></td></tr>
  <tr><th>Workspace</th><td><%= esc(job.getWorkspaceName()) %></td></tr>
  <tr><th>Status</th><td><%= esc(job.getJobStatus()) %></td></tr>
  <tr><th>User</th><td><%= esc(job.getUserName()) %></td></tr>
  <tr><th>Submitted</th><td><%= esc(job.getDateSubmitted()) %></td></tr>
  <tr><th>Queued</th><td><%= esc(job.getDateQueued()) %></td></tr>
  <tr><th>Started</th><td><%= esc(job.getDateStarted()) %></td></tr>
  <tr><th>Finished</th><td><%= esc(job.getDateFinished()) %></td></tr>
  <tr><th>Engine</th><td><%= esc(job.getFMEEngineName()) %></td></tr>
</table>
<% if (job.getTransformationRequest() != null && !job.getTransformationRequest().getPublishedParameters().isEmpty()) { %>
<h2>Published parameters</h2>
<table>
<% for (Map.Entry<String, String> param : job.getTransformationRequest().getPublishedParameters().entrySet()) { %>
  <tr><th><%= esc(param.getKey()) %></th><td><%= esc(param.getValue()) %></td></tr>
<% } %>
</table>
<% } %>
<% if (job.getRepositoryName() != null && job.getWorkspaceName() != null) {
  String sWorkspace = esc(job.getRepositoryName() + "/" + job.getWorkspaceName()); %>
<p><a href="${pageContext.request.contextPath}/run/workspace/fmejobsubmitter/<%= sWorkspace %>">Run the workspace</a> |
  <a href="${pageContext.request.contextPath}/configure/<%= sWorkspace %>">Configure the workspace</a></p>
<% } %>
</body>
</html>
