<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Jobs</title></head>
<body>
<%@ include file="nav.jspf" %>
<h1>Jobs</h1>
<%-- Filled from the job lists of /rest/jobs/{queued,running,completed}/, each job linking to its page. --%>
<table id="jobs">
  <tr><th>ID</th><th>Workspace</th><th>Status</th><th>User</th><th>Submitted</th></tr>
</table>
<p id="none" hidden>No jobs.</p>
<script>
(function () {
  var base = '${pageContext.request.contextPath}';
  var table = document.getElementById('jobs');
  function cell(row, text) { row.insertCell().textContent = text == null ? '' : text; }
  // One list at a time: the requests of one session share its connection to the core.
  (function next(lists) {
    if (!lists.length) {
      document.getElementById('none').hidden = table.rows.length > 1;
      return;
    }
    fetch(base + '/rest/jobs/' + lists[0] + '/', { credentials: 'same-origin' })
      .then(function (resp) { return resp.json(); })
      .then(function (json) {
        json.jobs.forEach(function (job) {
          var row = table.insertRow();
          var link = document.createElement('a');
          link.href = base + '/jobmanagement/' + job.ID;
          link.textContent = job.ID;
          row.insertCell().appendChild(link);
          cell(row, (job.workspacePath || '').replace(/"/g, ''));
          cell(row, job.jobStatus);
          cell(row, job.userName);
          cell(row, job.dateSubmitted == null ? '' : new Date(job.dateSubmitted).toLocaleString());
        });
        next(lists.slice(1));
      });
  })(['running', 'queued', 'completed']);
})();
</script>
</body>
</html>
