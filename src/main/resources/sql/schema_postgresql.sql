-- Schema part B (helper B): tables for scheduling, jobs, notifications, nodes, projects, routing, automations, apps, streams.
-- Needs schema-A.sql first (fme_useraccount, fme_userrole, fme_usertoken, fme_repository, fme_item, fme_appresource ...).

-- ---- Jobs (column order follows insertJob, with job_id first)
CREATE TABLE fme_jobs (
    job_id bigserial PRIMARY KEY, date_queued timestamp, date_started timestamp, date_finished timestamp, job_status integer,
    description text, num_retries integer, keyword text, request text, priority integer, datequeuedhash bigint, ttl bigint, ttc bigint,
    rtc boolean, tag text, notifmsg text, result text, client_result_port integer, client_result_host text, engine_instance text,
    engine_host text, useraccount_id uuid, result_mode integer, enginemgr_host text, context_id text, repository_name text,
    workspace_name text, source_type text, source_id text, engine_type text, elapsedtime bigint, cputime bigint, peakmemusage bigint,
    item_id bigint, num_lines bigint, num_warnings bigint, num_errors bigint, runtime_user_id uuid);
CREATE TABLE fme_job_history (
    job_id bigint PRIMARY KEY, date_queued timestamp, date_started timestamp, date_finished timestamp, job_status integer,
    description text, num_retries integer, keyword text, request text, priority integer, datequeuedhash bigint, ttl bigint, ttc bigint,
    rtc boolean, tag text, notifmsg text, result text, client_result_port integer, client_result_host text, engine_instance text,
    engine_host text, useraccount_id uuid, result_mode integer, enginemgr_host text, context_id text, repository_name text,
    workspace_name text, source_type text, source_id text, engine_type text, elapsedtime bigint, cputime bigint, peakmemusage bigint,
    num_lines bigint, num_warnings bigint, num_errors bigint, runtime_user_id uuid);
CREATE TABLE fme_job_stat (stat_type integer PRIMARY KEY, stat_date timestamp, stat_value text, stat_uuid text);
CREATE TABLE fme_client_session_prop (prop_type integer PRIMARY KEY, prop_date timestamp, prop_value text, prop_uuid text);
CREATE TABLE fme_client_session (session_id text PRIMARY KEY, expiry timestamp);

-- ---- Scheduling
CREATE TABLE fme_schedule_task (
    task_id uuid PRIMARY KEY, category text NOT NULL, name text NOT NULL, description text, user_id uuid,
    transformation_request text, starttime timestamp, endtime timestamp, cronexpression text, intervalunit text,
    repeatinterval integer, is_enabled boolean NOT NULL DEFAULT true, item_id bigint, skip_if_job_running boolean NOT NULL DEFAULT false,
    recurrence_type integer, total_elapsed_time bigint NOT NULL DEFAULT 0, total_cpu_time bigint NOT NULL DEFAULT 0,
    total_peak_memory bigint NOT NULL DEFAULT 0, total_runs bigint NOT NULL DEFAULT 0, last_updated timestamp, UNIQUE (category, name));
CREATE TABLE fme_schedule_tag_name (tag_id uuid PRIMARY KEY, name text NOT NULL UNIQUE);
CREATE TABLE fme_schedule_tag (task_id uuid NOT NULL REFERENCES fme_schedule_task ON DELETE CASCADE,
    tag_id uuid NOT NULL REFERENCES fme_schedule_tag_name ON DELETE CASCADE);
CREATE TABLE fme_cleanup_task (
    task_id bigserial PRIMARY KEY, category text NOT NULL, name text NOT NULL, description text, is_enabled boolean,
    sourcelocator text, destlocator text, filefilter text, maxage bigint, compressfiles boolean, type bigint, UNIQUE (category, name));
CREATE TABLE fme_cleanup_config (
    watch_interval bigint, task_interval bigint, warning_topic text, warning_min_disk_gb bigint, warning_min_disk_percent bigint,
    warning_op text, critical_topic text, critical_min_disk_gb bigint, critical_min_disk_percent bigint, critical_op text);

-- ---- Topics, aggregators, subscriptions, publications
CREATE TABLE fme_topic (topic_id bigserial PRIMARY KEY, name text NOT NULL UNIQUE, description text, is_enabled boolean NOT NULL DEFAULT true);
CREATE TABLE fme_aggregator (aggregator_id uuid PRIMARY KEY, automation_id uuid, description text);
CREATE TABLE fme_aggregator_topic (aggregator_id uuid NOT NULL REFERENCES fme_aggregator ON DELETE CASCADE,
    topic_id bigint NOT NULL REFERENCES fme_topic ON DELETE CASCADE, type integer NOT NULL);
CREATE TABLE fme_active_aggregate (aggregator_id uuid NOT NULL REFERENCES fme_aggregator ON DELETE CASCADE,
    topic_id bigint NOT NULL REFERENCES fme_topic ON DELETE CASCADE, correlation_id uuid NOT NULL, notifmsg text);
CREATE TABLE fme_active_aggregate_ref (aggregator_id uuid NOT NULL REFERENCES fme_aggregator ON DELETE CASCADE,
    correlation_id uuid NOT NULL, upstream_id uuid NOT NULL);
CREATE TABLE fme_subscriber (subscriber_id bigserial PRIMARY KEY, name text NOT NULL UNIQUE, displayname text);
CREATE TABLE fme_subscriber_prop (prop_id bigserial PRIMARY KEY, subscriber_id bigint NOT NULL REFERENCES fme_subscriber ON DELETE CASCADE,
    category text, name text, value text, attributes text);
CREATE TABLE fme_subscription (subscription_id bigserial PRIMARY KEY, subscriber_id bigint NOT NULL REFERENCES fme_subscriber ON DELETE CASCADE,
    name text NOT NULL UNIQUE);
CREATE TABLE fme_subscription_topic (subscription_id bigint NOT NULL REFERENCES fme_subscription ON DELETE CASCADE,
    topic_id bigint NOT NULL REFERENCES fme_topic ON DELETE CASCADE, type bigint NOT NULL);
CREATE TABLE fme_subscription_prop (prop_id bigserial PRIMARY KEY, subscription_id bigint NOT NULL REFERENCES fme_subscription ON DELETE CASCADE,
    category text, name text, value text, attributes text);
CREATE TABLE fme_publisher (publisher_id bigserial PRIMARY KEY, name text NOT NULL UNIQUE, displayname text);
CREATE TABLE fme_publisher_prop (prop_id bigserial PRIMARY KEY, publisher_id bigint NOT NULL REFERENCES fme_publisher ON DELETE CASCADE,
    category text, name text, value text, attributes text);
CREATE TABLE fme_publication (publication_id bigserial PRIMARY KEY, publisher_id bigint NOT NULL REFERENCES fme_publisher ON DELETE CASCADE,
    name text NOT NULL UNIQUE);
CREATE TABLE fme_publication_topic (publication_id bigint NOT NULL REFERENCES fme_publication ON DELETE CASCADE,
    topic_id bigint NOT NULL REFERENCES fme_topic ON DELETE CASCADE, type bigint NOT NULL);
CREATE TABLE fme_publication_prop (prop_id bigserial PRIMARY KEY, publication_id bigint NOT NULL REFERENCES fme_publication ON DELETE CASCADE,
    category text, name text, value text, attributes text);

-- ---- System events
CREATE TABLE fme_completed_system_event (event_id bigserial PRIMARY KEY, date_finished timestamp, name text, msg_header text, msg_body text);
CREATE TABLE fme_system_event_config (config_id bigserial PRIMARY KEY, name text NOT NULL UNIQUE, title text, description text,
    is_enabled boolean, is_send_email boolean, topic_id bigint);
CREATE TABLE fme_system_event_config_prop (prop_id bigserial PRIMARY KEY,
    config_id bigint NOT NULL REFERENCES fme_system_event_config ON DELETE CASCADE, category text, name text, value text, attributes text);

-- ---- Deployment, nodes
CREATE TABLE fme_deployment (deployment_id bigserial PRIMARY KEY, name text, description text);
CREATE TABLE fme_node (node_id bigserial PRIMARY KEY, name text NOT NULL UNIQUE, description text, host text, coreadminport integer,
    engineadminport integer, version integer);
CREATE TABLE fme_registered_node (deployment_id bigint NOT NULL REFERENCES fme_deployment ON DELETE CASCADE,
    node_id bigint NOT NULL REFERENCES fme_node ON DELETE CASCADE, PRIMARY KEY (deployment_id, node_id));
CREATE TABLE fme_process_config (node_id bigint NOT NULL REFERENCES fme_node ON DELETE CASCADE, name text NOT NULL, description text,
    type text, execparams text, monitoringparams text, startcommand text, stopcommand text, startorder integer, stoporder integer,
    version integer, PRIMARY KEY (node_id, name));
CREATE TABLE fme_queue_node (queue_node_id bigserial, name text PRIMARY KEY, host text, port integer, is_active boolean, failover_order integer);
CREATE TABLE fme_lock (lock_key text PRIMARY KEY, lock_value text, lock_uuid text, expiry bigint);
CREATE TABLE fme_core_node (name text PRIMARY KEY, modifieddate timestamp, expirydate timestamp, status text, timeout integer, expiry bigint,
    is_leader boolean, numstandardengines integer NOT NULL DEFAULT 0, numdynamicengines integer NOT NULL DEFAULT 0,
    job_router_queue_node text, job_queue_queue_node text);
CREATE TABLE fme_config_node (name text PRIMARY KEY, modifieddate timestamp, expirydate timestamp, status text, timeout integer, expiry bigint, is_leader boolean);
CREATE TABLE fme_publisher_node (name text PRIMARY KEY, modifieddate timestamp, expirydate timestamp, status text, timeout integer, expiry bigint, is_leader boolean);
CREATE TABLE fme_config (key text PRIMARY KEY, value text);
CREATE TABLE fme_config_prop (key text PRIMARY KEY, value text);

-- ---- Shared resources
CREATE TABLE fme_shared_resource_type (sharedrestype_id bigserial PRIMARY KEY, name text NOT NULL UNIQUE);
CREATE TABLE fme_shared_resource (sharedres_id bigserial PRIMARY KEY, sharedrestype_id bigint REFERENCES fme_shared_resource_type,
    name text NOT NULL UNIQUE, display_name text, description text, is_migratable boolean, is_updatable boolean);
CREATE TABLE fme_shared_resource_prop (prop_id bigserial PRIMARY KEY, sharedres_id bigint NOT NULL REFERENCES fme_shared_resource ON DELETE CASCADE,
    category text, name text, value text, attributes text);

-- ---- Job routing: tags, rules, engines
CREATE TABLE fme_tags (tag_id bigserial PRIMARY KEY, name text NOT NULL UNIQUE, description text, priority integer,
    is_default boolean NOT NULL DEFAULT false, type integer);
CREATE TABLE fme_tag_engine (tag_id bigint NOT NULL REFERENCES fme_tags ON DELETE CASCADE, engine_instance text NOT NULL);
CREATE TABLE fme_job_route_rule (rule_id uuid PRIMARY KEY, name text, type integer, rule text,
    tag_id bigint REFERENCES fme_tags ON DELETE CASCADE, is_enabled boolean);
CREATE TABLE fme_legacy_job_route_rule (tag_id bigint NOT NULL, rule_id uuid NOT NULL REFERENCES fme_job_route_rule ON DELETE CASCADE);
CREATE TABLE fme_engine_assign_rule (rule_id uuid PRIMARY KEY, name text, type integer, rule text, is_enabled boolean);
CREATE TABLE fme_engine_assign_rule_queue (rule_id uuid NOT NULL REFERENCES fme_engine_assign_rule ON DELETE CASCADE, queue text NOT NULL);
CREATE TABLE fme_legacy_engine_assign_rule (tag_id bigint NOT NULL, rule_id uuid NOT NULL REFERENCES fme_engine_assign_rule ON DELETE CASCADE);
CREATE TABLE fme_engine_assign_rule_prop (name text PRIMARY KEY);
CREATE TABLE fme_engine (name text PRIMARY KEY, hostname text, engine_manager text, type integer, build_number integer, platform text,
    transaction_port integer, max_result_success integer, max_result_failure integer, state integer, updated_at timestamp,
    current_job_id bigint, engine_props text, host_physical_memory bigint, host_processor_count bigint);
CREATE TABLE fme_tag_statistics (tag_name text PRIMARY KEY, last_reset timestamp, successful_job_count bigint NOT NULL DEFAULT 0,
    cancelled_job_count bigint NOT NULL DEFAULT 0, failed_job_count bigint NOT NULL DEFAULT 0,
    total_run_duration bigint NOT NULL DEFAULT 0, total_queued_duration bigint NOT NULL DEFAULT 0);
CREATE TABLE fme_job_snapshot (source_type text PRIMARY KEY, success_count bigint NOT NULL DEFAULT 0, failure_count bigint NOT NULL DEFAULT 0);
CREATE TABLE fme_active_period (activeperiod_id uuid PRIMARY KEY, name text NOT NULL UNIQUE, description text, startdate timestamp,
    enddate timestamp, starttime timestamp, endtime timestamp, recurrence text);
CREATE TABLE fme_engine_assign_rule_active_period (rule_id uuid NOT NULL REFERENCES fme_engine_assign_rule ON DELETE CASCADE,
    activeperiod_id uuid NOT NULL REFERENCES fme_active_period ON DELETE CASCADE, PRIMARY KEY (rule_id, activeperiod_id));

-- ---- Version control, commits, password reset, migration, OAuth v1, UI config, broadcast
CREATE TABLE fme_version_control (remote_url text, remote_token text, is_enabled boolean);
CREATE TABLE fme_commit (sha text PRIMARY KEY, repository_name text, item_name text, committer_id uuid, time timestamp, message text);
CREATE TABLE fme_password_reset (is_enabled boolean, public_url text, email_subject text);
CREATE TABLE fme_migration_job (job_id bigserial PRIMARY KEY, job_type integer, content_type integer, date_started timestamp,
    date_finished timestamp, status integer, request text, result text, user_id uuid, host text);
CREATE TABLE fme_oauth_v1 (request_oauth_token text PRIMARY KEY, request_oauth_secret text, connectionname text, return_uri text, expiration bigint);
CREATE TABLE fme_user_ui_config (useraccount_id uuid PRIMARY KEY, ui_config text);
CREATE TABLE fme_broadcast_message (message_id uuid PRIMARY KEY, type integer, is_enabled boolean, safe_id text, title text,
    severity integer, message text, last_update timestamp, last_update_user uuid);

-- ---- Automations
CREATE TABLE fme_automation (automation_id uuid PRIMARY KEY, name text, date_created timestamp, date_updated timestamp,
    is_enabled boolean, resource_name text, has_manual_trigger boolean NOT NULL DEFAULT false,
    has_json_prompt boolean NOT NULL DEFAULT false, thumbnail text);
CREATE TABLE fme_automation_node (automation_id uuid NOT NULL REFERENCES fme_automation ON DELETE CASCADE, node_id uuid NOT NULL,
    type text, name text, description text, x double precision, y double precision, is_enabled boolean);
CREATE TABLE fme_automation_node_port (automation_id uuid NOT NULL REFERENCES fme_automation ON DELETE CASCADE, node_id uuid NOT NULL,
    port_id uuid NOT NULL, name text);
CREATE TABLE fme_automation_parameter (automation_id uuid NOT NULL REFERENCES fme_automation ON DELETE CASCADE, object_id uuid,
    name text, value text, is_encrypted boolean, type integer);
CREATE TABLE fme_automation_link (automation_id uuid NOT NULL REFERENCES fme_automation ON DELETE CASCADE, link_id uuid,
    from_port_id uuid, to_port_id uuid, type text);
CREATE TABLE fme_automation_global (automation_id uuid NOT NULL REFERENCES fme_automation ON DELETE CASCADE, name text, value text);
CREATE TABLE fme_automation_tag_name (tag_id uuid PRIMARY KEY, name text NOT NULL UNIQUE);
CREATE TABLE fme_automation_tag (automation_id uuid NOT NULL REFERENCES fme_automation ON DELETE CASCADE,
    tag_id uuid NOT NULL REFERENCES fme_automation_tag_name ON DELETE CASCADE);
CREATE TABLE fme_automation_log (time timestamp, automation_id uuid, event_id uuid, severity integer, message text);
CREATE TABLE fme_automation_metrics (automation_id uuid NOT NULL, queue_address uuid, total_elapsed_time bigint NOT NULL DEFAULT 0,
    total_cpu_time bigint NOT NULL DEFAULT 0, total_peak_memory bigint NOT NULL DEFAULT 0, total_runs bigint NOT NULL DEFAULT 0);

-- ---- Apps and app suites
CREATE TABLE fme_app (app_id uuid PRIMARY KEY, name text NOT NULL UNIQUE, description text, repository_name text, workspace_name text,
    service_name text, user_token_id uuid, lastsavedate timestamp, lastsaveuser uuid, token text, require_auth boolean,
    run_immediately boolean, log_debug boolean, icon bytea, heading_image bytea, banner_image bytea, footer_image bytea, footer_banner_image bytea);
CREATE TABLE fme_app_param (app_id uuid NOT NULL REFERENCES fme_app ON DELETE CASCADE, name text, value text, show_in_app boolean, use_default_value boolean,
    dynamic_enabled boolean, dynamic_data_source integer, dynamic_data_source_origin text);
CREATE TABLE fme_app_styling (app_id uuid PRIMARY KEY REFERENCES fme_app ON DELETE CASCADE, background_color text, browser_title text, footer_text text);
CREATE TABLE fme_app_suite (app_suite_id uuid PRIMARY KEY, name text NOT NULL UNIQUE, description text, footer_text text,
    background_color text, browser_title text, require_auth boolean, lastsavedate timestamp, lastsaveuser uuid,
    icon bytea, heading_image bytea, banner_image bytea, footer_image bytea, footer_banner_image bytea);
CREATE TABLE fme_app_suite_link (link_id uuid PRIMARY KEY, app_suite_id uuid NOT NULL REFERENCES fme_app_suite ON DELETE CASCADE,
    tooltip text, label text, link text, type integer, pos integer, image bytea);

-- ---- Streams
CREATE TABLE fme_stream (stream_id uuid PRIMARY KEY, resource_name text, tag_id bigint, name text, created timestamp, updated timestamp,
    is_enabled boolean, description text, transformation_request text, status integer NOT NULL DEFAULT 0, last_updated_user_id uuid);

-- ---- Projects
CREATE TABLE fme_project (project_id uuid PRIMARY KEY, name text NOT NULL UNIQUE, uid text, hub_publisher_uid text, description text,
    readme text, version text, lastsavedate timestamp, user_id uuid, icon bytea);
CREATE TABLE fme_project_subproject (project_id uuid NOT NULL REFERENCES fme_project ON DELETE CASCADE, subproject_id uuid NOT NULL);
CREATE TABLE fme_project_repository (project_id uuid NOT NULL REFERENCES fme_project ON DELETE CASCADE, repository_id bigint NOT NULL);
CREATE TABLE fme_project_item (project_id uuid NOT NULL REFERENCES fme_project ON DELETE CASCADE, item_id bigint NOT NULL);
CREATE TABLE fme_project_schedule (project_id uuid NOT NULL REFERENCES fme_project ON DELETE CASCADE, task_id uuid NOT NULL);
CREATE TABLE fme_project_topic (project_id uuid NOT NULL REFERENCES fme_project ON DELETE CASCADE, topic_id bigint NOT NULL);
CREATE TABLE fme_project_subscription (project_id uuid NOT NULL REFERENCES fme_project ON DELETE CASCADE, subscription_id bigint NOT NULL);
CREATE TABLE fme_project_publication (project_id uuid NOT NULL REFERENCES fme_project ON DELETE CASCADE, publication_id bigint NOT NULL);
CREATE TABLE fme_project_shared_resource (project_id uuid NOT NULL REFERENCES fme_project ON DELETE CASCADE, sharedres_id bigint NOT NULL);
CREATE TABLE fme_project_shared_resource_path (project_id uuid NOT NULL REFERENCES fme_project ON DELETE CASCADE, sharedres_id bigint NOT NULL, path text);
CREATE TABLE fme_project_cleanup_task (project_id uuid NOT NULL REFERENCES fme_project ON DELETE CASCADE, task_id bigint NOT NULL);
CREATE TABLE fme_project_named_connection (project_id uuid NOT NULL REFERENCES fme_project ON DELETE CASCADE, connection_id bigint NOT NULL);
CREATE TABLE fme_project_useraccount (project_id uuid NOT NULL REFERENCES fme_project ON DELETE CASCADE, useraccount_id uuid NOT NULL);
CREATE TABLE fme_project_user_token (project_id uuid NOT NULL REFERENCES fme_project ON DELETE CASCADE, token_id uuid NOT NULL);
CREATE TABLE fme_project_role (project_id uuid NOT NULL REFERENCES fme_project ON DELETE CASCADE, role_id uuid NOT NULL);
CREATE TABLE fme_project_automation (project_id uuid NOT NULL REFERENCES fme_project ON DELETE CASCADE, automation_id uuid NOT NULL);
CREATE TABLE fme_project_app (project_id uuid NOT NULL REFERENCES fme_project ON DELETE CASCADE, app_id uuid NOT NULL);
CREATE TABLE fme_project_app_suite (project_id uuid NOT NULL REFERENCES fme_project ON DELETE CASCADE, app_suite_id uuid NOT NULL);
CREATE TABLE fme_project_stream (project_id uuid NOT NULL REFERENCES fme_project ON DELETE CASCADE, stream_id uuid NOT NULL);

-- ---- Dependencies
CREATE TABLE fme_dependency_automation (automation_id uuid NOT NULL, type text, dependency text);
CREATE TABLE fme_dependency_schedule (task_id uuid NOT NULL, type text, dependency text);
CREATE TABLE fme_dependency_app (app_id uuid NOT NULL, type text, dependency text);
CREATE TABLE fme_dependency_app_suite (app_suite_id uuid NOT NULL, type text, dependency text);
CREATE TABLE fme_dependency_stream (stream_id uuid NOT NULL, type text, dependency text);
CREATE TABLE fme_dependency_workspace (item_id bigint NOT NULL, type text, dependency text, connection_usage integer);

-- Schema part A: security (accounts, roles, permissions, tokens, LDAP, Azure AD),
-- services, repositories, items and their workspace metadata.
-- Generated ids are bigserial; the *LastInsertID statements read them with lastval().

-- ---- Security
CREATE TABLE fme_useraccount (
    useraccount_id uuid PRIMARY KEY,
    name text NOT NULL UNIQUE,
    password text,
    salt text,
    hashiterations integer,
    uid text,
    version integer,
    fullname text,
    email text,
    isenabled boolean NOT NULL DEFAULT true,
    issharingenabled boolean NOT NULL DEFAULT false,
    passwordmodifieddate timestamp,
    ispasswordchangeneeded boolean NOT NULL DEFAULT false,
    type integer NOT NULL DEFAULT 0
);

-- A user account's own role has the account's id as role_id.
CREATE TABLE fme_userrole (
    role_id uuid PRIMARY KEY,
    name text NOT NULL UNIQUE,
    internal boolean NOT NULL DEFAULT false,
    type integer NOT NULL DEFAULT 0
);

CREATE TABLE fme_useraccount_role (
    useraccount_id uuid NOT NULL REFERENCES fme_useraccount ON DELETE CASCADE,
    role_id uuid NOT NULL REFERENCES fme_userrole ON DELETE CASCADE,
    PRIMARY KEY (useraccount_id, role_id)
);

CREATE TABLE fme_category (
    category_id bigserial PRIMARY KEY,
    name text NOT NULL UNIQUE,
    displayname text
);

CREATE TABLE fme_permission (
    permission_id bigserial PRIMARY KEY,
    name text NOT NULL UNIQUE,
    displayname text,
    type bigint NOT NULL DEFAULT 0
);

CREATE TABLE fme_action (
    action_id bigserial PRIMARY KEY,
    name text NOT NULL UNIQUE
);

CREATE TABLE fme_permission_action (
    permission_id bigint NOT NULL REFERENCES fme_permission ON DELETE CASCADE,
    action_id bigint NOT NULL REFERENCES fme_action ON DELETE CASCADE,
    PRIMARY KEY (permission_id, action_id)
);

CREATE TABLE fme_category_permission (
    category_id bigint NOT NULL REFERENCES fme_category ON DELETE CASCADE,
    permission_id bigint NOT NULL REFERENCES fme_permission ON DELETE CASCADE,
    PRIMARY KEY (category_id, permission_id)
);

CREATE TABLE fme_appresource (
    appresource_id bigserial PRIMARY KEY,
    name text NOT NULL,
    displayname text,
    clientid text,
    category_id bigint NOT NULL REFERENCES fme_category ON DELETE CASCADE,
    owner_id uuid,
    UNIQUE (category_id, name)
);

CREATE TABLE fme_appresource_role (
    appresource_id bigint NOT NULL REFERENCES fme_appresource ON DELETE CASCADE,
    role_id uuid NOT NULL REFERENCES fme_userrole ON DELETE CASCADE,
    permission_id bigint NOT NULL REFERENCES fme_permission ON DELETE CASCADE,
    PRIMARY KEY (appresource_id, role_id, permission_id)
);

CREATE TABLE fme_category_role (
    category_id bigint NOT NULL REFERENCES fme_category ON DELETE CASCADE,
    role_id uuid NOT NULL REFERENCES fme_userrole ON DELETE CASCADE,
    permission_id bigint NOT NULL REFERENCES fme_permission ON DELETE CASCADE,
    PRIMARY KEY (category_id, role_id, permission_id)
);

CREATE TABLE fme_usertoken (
    usertoken_id uuid PRIMARY KEY,
    useraccount_id uuid NOT NULL REFERENCES fme_useraccount ON DELETE CASCADE,
    token text NOT NULL,
    clientid text,
    expirationtimeout bigint,
    expirationdate timestamp,
    firsttokendate timestamp,
    lasttokendate timestamp,
    custompermissions boolean NOT NULL DEFAULT false,
    enabled boolean NOT NULL DEFAULT true,
    name text NOT NULL,
    description text,
    type integer NOT NULL DEFAULT 0,
    UNIQUE (useraccount_id, name)
);

CREATE TABLE fme_usertoken_role (
    usertoken_id uuid NOT NULL REFERENCES fme_usertoken ON DELETE CASCADE,
    role_id uuid NOT NULL REFERENCES fme_userrole ON DELETE CASCADE,
    PRIMARY KEY (usertoken_id, role_id)
);

CREATE TABLE fme_password_history (
    history_id bigserial PRIMARY KEY,
    useraccount_id uuid NOT NULL REFERENCES fme_useraccount ON DELETE CASCADE,
    hash text NOT NULL,
    salt text,
    version integer,
    createddate timestamp
);

-- ---- LDAP
CREATE TABLE fme_ldapserver (
    ldapserver_id uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    name text NOT NULL UNIQUE,
    host text,
    port integer,
    encryption text,
    authentication text,
    searchuser text,
    searchpassword text,
    updated bigint,
    lastsynchronized timestamp,
    type integer NOT NULL DEFAULT 0
);

CREATE TABLE fme_ldapserver_prop (
    ldapserver_id uuid NOT NULL REFERENCES fme_ldapserver ON DELETE CASCADE,
    key text NOT NULL,
    value text
);

CREATE TABLE fme_ldapuser_link (
    useraccount_id uuid PRIMARY KEY REFERENCES fme_useraccount ON DELETE CASCADE,
    ldapserver_id uuid NOT NULL REFERENCES fme_ldapserver ON DELETE CASCADE,
    distinguishedname text,
    authenticationid text,
    ldapid text
);

CREATE TABLE fme_ldaprole_link (
    role_id uuid PRIMARY KEY REFERENCES fme_userrole ON DELETE CASCADE,
    ldapserver_id uuid NOT NULL REFERENCES fme_ldapserver ON DELETE CASCADE,
    distinguishedname text
);

-- ---- Azure AD
CREATE TABLE fme_azuretenant (
    tenant_id uuid PRIMARY KEY,
    name text,
    isprimary boolean NOT NULL DEFAULT false,
    client_id uuid,
    client_secret text,
    lastupdated timestamp,
    syncenabled boolean NOT NULL DEFAULT false,
    syncintervalseconds integer
);

CREATE TABLE fme_azureuser_link (
    useraccount_id uuid PRIMARY KEY REFERENCES fme_useraccount ON DELETE CASCADE,
    tenant_id uuid NOT NULL REFERENCES fme_azuretenant ON DELETE CASCADE,
    azureuser_id uuid NOT NULL
);

CREATE TABLE fme_azurerole_link (
    role_id uuid PRIMARY KEY REFERENCES fme_userrole ON DELETE CASCADE,
    tenant_id uuid NOT NULL REFERENCES fme_azuretenant ON DELETE CASCADE,
    azurerole_id uuid NOT NULL
);

-- ---- Services
CREATE TABLE fme_service (
    service_id bigserial PRIMARY KEY,
    name text NOT NULL UNIQUE,
    displayname text,
    description text,
    urlpattern text,
    isenabled boolean NOT NULL DEFAULT true,
    isworkspaceregallowed boolean NOT NULL DEFAULT false,
    iscustomformatregallowed boolean NOT NULL DEFAULT false,
    iscustomtransformregallowed boolean NOT NULL DEFAULT false,
    istemplateregallowed boolean NOT NULL DEFAULT false
);

CREATE TABLE fme_service_prop (
    prop_id bigserial PRIMARY KEY,
    service_id bigint NOT NULL REFERENCES fme_service ON DELETE CASCADE,
    category text,
    name text,
    value text,
    attribs text
);

-- ---- Repositories and items
CREATE TABLE fme_repository (
    repository_id bigserial PRIMARY KEY,
    name text NOT NULL UNIQUE,
    description text,
    workspace_count bigint NOT NULL DEFAULT 0,
    template_count bigint NOT NULL DEFAULT 0,
    format_count bigint NOT NULL DEFAULT 0,
    transformer_count bigint NOT NULL DEFAULT 0,
    resfile_count bigint NOT NULL DEFAULT 0,
    resfile_size bigint NOT NULL DEFAULT 0
);

CREATE TABLE fme_item (
    item_id bigserial PRIMARY KEY,
    repositoryinfo_id bigint NOT NULL REFERENCES fme_repository ON DELETE CASCADE,
    name text NOT NULL,
    version bigint,
    title text,
    description text,
    filesize bigint,
    category text,
    requirements text,
    requirementskeyword text,
    usage text,
    history text,
    lastsavedate text,
    lastsavebuild text,
    buildnum bigint,
    legaltermsconditions text,
    guid text,
    isdeprecated boolean NOT NULL DEFAULT false,
    priorguids text,
    filetype bigint,
    user_id uuid,
    lastpublishdate timestamp,
    totalelapsedtime bigint NOT NULL DEFAULT 0,
    totalcputime bigint NOT NULL DEFAULT 0,
    totalpeakmemusage bigint NOT NULL DEFAULT 0,
    totalruns bigint NOT NULL DEFAULT 0,
    thumbnail text,
    writes_ardata boolean NOT NULL DEFAULT false,
    resfile_count bigint NOT NULL DEFAULT 0,
    resfile_size bigint NOT NULL DEFAULT 0,
    UNIQUE (repositoryinfo_id, name)
);

CREATE TABLE fme_item_version (
    itemversion_id bigserial PRIMARY KEY,
    repositoryinfo_id bigint NOT NULL REFERENCES fme_repository ON DELETE CASCADE,
    name text NOT NULL,
    version bigint,
    title text,
    description text,
    filesize bigint,
    category text,
    requirements text,
    requirementskeyword text,
    usage text,
    history text,
    lastsavedate text,
    lastsavebuild text,
    buildnum bigint,
    legaltermsconditions text,
    guid text,
    isdeprecated boolean NOT NULL DEFAULT false,
    priorguids text,
    filetype bigint,
    user_id uuid,
    lastpublishdate timestamp
);

CREATE TABLE fme_favorite_item (
    useraccount_id uuid NOT NULL REFERENCES fme_useraccount ON DELETE CASCADE,
    item_id bigint NOT NULL REFERENCES fme_item ON DELETE CASCADE,
    date_added timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (useraccount_id, item_id)
);

CREATE TABLE fme_item_prop (
    prop_id bigserial PRIMARY KEY,
    item_id bigint NOT NULL REFERENCES fme_item ON DELETE CASCADE,
    category text,
    name text,
    value text,
    attribs text
);

CREATE TABLE fme_item_resource (
    resource_id bigserial PRIMARY KEY,
    item_id bigint NOT NULL REFERENCES fme_item ON DELETE CASCADE,
    name text NOT NULL,
    description text,
    filesize bigint
);

CREATE TABLE fme_item_service (
    item_id bigint NOT NULL REFERENCES fme_item ON DELETE CASCADE,
    service_id bigint NOT NULL REFERENCES fme_service ON DELETE CASCADE,
    PRIMARY KEY (item_id, service_id)
);

CREATE TABLE fme_dataset (
    dataset_id bigserial PRIMARY KEY,
    item_id bigint NOT NULL REFERENCES fme_item ON DELETE CASCADE,
    name text,
    location text,
    format text,
    issource boolean NOT NULL DEFAULT false
);

CREATE TABLE fme_dataset_prop (
    prop_id bigserial PRIMARY KEY,
    dataset_id bigint NOT NULL REFERENCES fme_dataset ON DELETE CASCADE,
    category text,
    name text,
    value text,
    attribs text
);

CREATE TABLE fme_parameter (
    parameter_id bigserial PRIMARY KEY,
    item_id bigint NOT NULL REFERENCES fme_item ON DELETE CASCADE,
    name text,
    description text,
    defaultvalue text,
    paramtype text,
    optionstype text,
    options text,
    isoptional boolean NOT NULL DEFAULT false,
    guiline text
);

CREATE TABLE fme_featuretype (
    featuretype_id bigserial PRIMARY KEY,
    dataset_id bigint NOT NULL REFERENCES fme_dataset ON DELETE CASCADE,
    name text,
    description text
);

CREATE TABLE fme_featuretype_prop (
    prop_id bigserial PRIMARY KEY,
    featuretype_id bigint NOT NULL REFERENCES fme_featuretype ON DELETE CASCADE,
    category text,
    name text,
    value text,
    attribs text
);

CREATE TABLE fme_attribute (
    attribute_id bigserial PRIMARY KEY,
    featuretype_id bigint NOT NULL REFERENCES fme_featuretype ON DELETE CASCADE,
    fmetype text,
    width integer,
    decimals integer,
    name text
);

-- ---- Quartz job store of the scheduler (FMEStandbyScheduler: table prefix FME_QRTZ_),
-- from tables_postgres.sql in the quartz 2.5.2 jar with the prefix renamed.
CREATE TABLE FME_QRTZ_JOB_DETAILS
(
  SCHED_NAME        VARCHAR(120) NOT NULL,
  JOB_NAME          VARCHAR(200) NOT NULL,
  JOB_GROUP         VARCHAR(200) NOT NULL,
  DESCRIPTION       VARCHAR(250) NULL,
  JOB_CLASS_NAME    VARCHAR(250) NOT NULL,
  IS_DURABLE        BOOL         NOT NULL,
  IS_NONCONCURRENT  BOOL         NOT NULL,
  IS_UPDATE_DATA    BOOL         NOT NULL,
  REQUESTS_RECOVERY BOOL         NOT NULL,
  JOB_DATA          BYTEA        NULL,
  PRIMARY KEY (SCHED_NAME, JOB_NAME, JOB_GROUP)
);

CREATE TABLE FME_QRTZ_TRIGGERS
(
  SCHED_NAME     VARCHAR(120) NOT NULL,
  TRIGGER_NAME   VARCHAR(200) NOT NULL,
  TRIGGER_GROUP  VARCHAR(200) NOT NULL,
  JOB_NAME       VARCHAR(200) NOT NULL,
  JOB_GROUP      VARCHAR(200) NOT NULL,
  DESCRIPTION    VARCHAR(250) NULL,
  NEXT_FIRE_TIME BIGINT       NULL,
  PREV_FIRE_TIME BIGINT       NULL,
  PRIORITY       INTEGER      NULL,
  TRIGGER_STATE  VARCHAR(16)  NOT NULL,
  TRIGGER_TYPE   VARCHAR(8)   NOT NULL,
  START_TIME     BIGINT       NOT NULL,
  END_TIME       BIGINT       NULL,
  CALENDAR_NAME  VARCHAR(200) NULL,
  MISFIRE_INSTR  SMALLINT     NULL,
  JOB_DATA       BYTEA        NULL,
  PRIMARY KEY (SCHED_NAME, TRIGGER_NAME, TRIGGER_GROUP),
  FOREIGN KEY (SCHED_NAME, JOB_NAME, JOB_GROUP)
  REFERENCES FME_QRTZ_JOB_DETAILS (SCHED_NAME, JOB_NAME, JOB_GROUP)
);

CREATE TABLE FME_QRTZ_SIMPLE_TRIGGERS
(
  SCHED_NAME      VARCHAR(120) NOT NULL,
  TRIGGER_NAME    VARCHAR(200) NOT NULL,
  TRIGGER_GROUP   VARCHAR(200) NOT NULL,
  REPEAT_COUNT    BIGINT       NOT NULL,
  REPEAT_INTERVAL BIGINT       NOT NULL,
  TIMES_TRIGGERED BIGINT       NOT NULL,
  PRIMARY KEY (SCHED_NAME, TRIGGER_NAME, TRIGGER_GROUP),
  FOREIGN KEY (SCHED_NAME, TRIGGER_NAME, TRIGGER_GROUP)
  REFERENCES FME_QRTZ_TRIGGERS (SCHED_NAME, TRIGGER_NAME, TRIGGER_GROUP)
);

CREATE TABLE FME_QRTZ_CRON_TRIGGERS
(
  SCHED_NAME      VARCHAR(120) NOT NULL,
  TRIGGER_NAME    VARCHAR(200) NOT NULL,
  TRIGGER_GROUP   VARCHAR(200) NOT NULL,
  CRON_EXPRESSION VARCHAR(120) NOT NULL,
  TIME_ZONE_ID    VARCHAR(80),
  PRIMARY KEY (SCHED_NAME, TRIGGER_NAME, TRIGGER_GROUP),
  FOREIGN KEY (SCHED_NAME, TRIGGER_NAME, TRIGGER_GROUP)
  REFERENCES FME_QRTZ_TRIGGERS (SCHED_NAME, TRIGGER_NAME, TRIGGER_GROUP)
);

CREATE TABLE FME_QRTZ_SIMPROP_TRIGGERS
(
  SCHED_NAME    VARCHAR(120)   NOT NULL,
  TRIGGER_NAME  VARCHAR(200)   NOT NULL,
  TRIGGER_GROUP VARCHAR(200)   NOT NULL,
  STR_PROP_1    VARCHAR(512)   NULL,
  STR_PROP_2    VARCHAR(512)   NULL,
  STR_PROP_3    VARCHAR(512)   NULL,
  INT_PROP_1    INT            NULL,
  INT_PROP_2    INT            NULL,
  LONG_PROP_1   BIGINT         NULL,
  LONG_PROP_2   BIGINT         NULL,
  DEC_PROP_1    NUMERIC(13, 4) NULL,
  DEC_PROP_2    NUMERIC(13, 4) NULL,
  BOOL_PROP_1   BOOL           NULL,
  BOOL_PROP_2   BOOL           NULL,
  PRIMARY KEY (SCHED_NAME, TRIGGER_NAME, TRIGGER_GROUP),
  FOREIGN KEY (SCHED_NAME, TRIGGER_NAME, TRIGGER_GROUP)
  REFERENCES FME_QRTZ_TRIGGERS (SCHED_NAME, TRIGGER_NAME, TRIGGER_GROUP)
);

CREATE TABLE FME_QRTZ_BLOB_TRIGGERS
(
  SCHED_NAME    VARCHAR(120) NOT NULL,
  TRIGGER_NAME  VARCHAR(200) NOT NULL,
  TRIGGER_GROUP VARCHAR(200) NOT NULL,
  BLOB_DATA     BYTEA        NULL,
  PRIMARY KEY (SCHED_NAME, TRIGGER_NAME, TRIGGER_GROUP),
  FOREIGN KEY (SCHED_NAME, TRIGGER_NAME, TRIGGER_GROUP)
  REFERENCES FME_QRTZ_TRIGGERS (SCHED_NAME, TRIGGER_NAME, TRIGGER_GROUP)
);

CREATE TABLE FME_QRTZ_CALENDARS
(
  SCHED_NAME    VARCHAR(120) NOT NULL,
  CALENDAR_NAME VARCHAR(200) NOT NULL,
  CALENDAR      BYTEA        NOT NULL,
  PRIMARY KEY (SCHED_NAME, CALENDAR_NAME)
);

CREATE TABLE FME_QRTZ_PAUSED_TRIGGER_GRPS
(
  SCHED_NAME    VARCHAR(120) NOT NULL,
  TRIGGER_GROUP VARCHAR(200) NOT NULL,
  PRIMARY KEY (SCHED_NAME, TRIGGER_GROUP)
);

CREATE TABLE FME_QRTZ_FIRED_TRIGGERS
(
  SCHED_NAME        VARCHAR(120) NOT NULL,
  ENTRY_ID          VARCHAR(95)  NOT NULL,
  TRIGGER_NAME      VARCHAR(200) NOT NULL,
  TRIGGER_GROUP     VARCHAR(200) NOT NULL,
  INSTANCE_NAME     VARCHAR(200) NOT NULL,
  FIRED_TIME        BIGINT       NOT NULL,
  SCHED_TIME        BIGINT       NOT NULL,
  PRIORITY          INTEGER      NOT NULL,
  STATE             VARCHAR(16)  NOT NULL,
  JOB_NAME          VARCHAR(200) NULL,
  JOB_GROUP         VARCHAR(200) NULL,
  IS_NONCONCURRENT  BOOL         NULL,
  REQUESTS_RECOVERY BOOL         NULL,
  PRIMARY KEY (SCHED_NAME, ENTRY_ID)
);

CREATE TABLE FME_QRTZ_SCHEDULER_STATE
(
  SCHED_NAME        VARCHAR(120) NOT NULL,
  INSTANCE_NAME     VARCHAR(200) NOT NULL,
  LAST_CHECKIN_TIME BIGINT       NOT NULL,
  CHECKIN_INTERVAL  BIGINT       NOT NULL,
  PRIMARY KEY (SCHED_NAME, INSTANCE_NAME)
);

CREATE TABLE FME_QRTZ_LOCKS
(
  SCHED_NAME VARCHAR(120) NOT NULL,
  LOCK_NAME  VARCHAR(40)  NOT NULL,
  PRIMARY KEY (SCHED_NAME, LOCK_NAME)
);

CREATE INDEX IDX_QRTZ_J_REQ_RECOVERY
  ON FME_QRTZ_JOB_DETAILS (SCHED_NAME, REQUESTS_RECOVERY);
CREATE INDEX IDX_QRTZ_J_GRP
  ON FME_QRTZ_JOB_DETAILS (SCHED_NAME, JOB_GROUP);

CREATE INDEX IDX_QRTZ_T_J
  ON FME_QRTZ_TRIGGERS (SCHED_NAME, JOB_NAME, JOB_GROUP);
CREATE INDEX IDX_QRTZ_T_JG
  ON FME_QRTZ_TRIGGERS (SCHED_NAME, JOB_GROUP);
CREATE INDEX IDX_QRTZ_T_C
  ON FME_QRTZ_TRIGGERS (SCHED_NAME, CALENDAR_NAME);
CREATE INDEX IDX_QRTZ_T_G
  ON FME_QRTZ_TRIGGERS (SCHED_NAME, TRIGGER_GROUP);
CREATE INDEX IDX_QRTZ_T_STATE
  ON FME_QRTZ_TRIGGERS (SCHED_NAME, TRIGGER_STATE);
CREATE INDEX IDX_QRTZ_T_N_STATE
  ON FME_QRTZ_TRIGGERS (SCHED_NAME, TRIGGER_NAME, TRIGGER_GROUP, TRIGGER_STATE);
CREATE INDEX IDX_QRTZ_T_N_G_STATE
  ON FME_QRTZ_TRIGGERS (SCHED_NAME, TRIGGER_GROUP, TRIGGER_STATE);
CREATE INDEX IDX_QRTZ_T_NEXT_FIRE_TIME
  ON FME_QRTZ_TRIGGERS (SCHED_NAME, NEXT_FIRE_TIME);
CREATE INDEX IDX_QRTZ_T_NFT_ST
  ON FME_QRTZ_TRIGGERS (SCHED_NAME, TRIGGER_STATE, NEXT_FIRE_TIME);
CREATE INDEX IDX_QRTZ_T_NFT_MISFIRE
  ON FME_QRTZ_TRIGGERS (SCHED_NAME, MISFIRE_INSTR, NEXT_FIRE_TIME);
CREATE INDEX IDX_QRTZ_T_NFT_ST_MISFIRE
  ON FME_QRTZ_TRIGGERS (SCHED_NAME, MISFIRE_INSTR, NEXT_FIRE_TIME, TRIGGER_STATE);
CREATE INDEX IDX_QRTZ_T_NFT_ST_MISFIRE_GRP
  ON FME_QRTZ_TRIGGERS (SCHED_NAME, MISFIRE_INSTR, NEXT_FIRE_TIME, TRIGGER_GROUP, TRIGGER_STATE);

CREATE INDEX IDX_QRTZ_FT_TRIG_INST_NAME
  ON FME_QRTZ_FIRED_TRIGGERS (SCHED_NAME, INSTANCE_NAME);
CREATE INDEX IDX_QRTZ_FT_INST_JOB_REQ_RCVRY
  ON FME_QRTZ_FIRED_TRIGGERS (SCHED_NAME, INSTANCE_NAME, REQUESTS_RECOVERY);
CREATE INDEX IDX_QRTZ_FT_J_G
  ON FME_QRTZ_FIRED_TRIGGERS (SCHED_NAME, JOB_NAME, JOB_GROUP);
CREATE INDEX IDX_QRTZ_FT_JG
  ON FME_QRTZ_FIRED_TRIGGERS (SCHED_NAME, JOB_GROUP);
CREATE INDEX IDX_QRTZ_FT_T_G
  ON FME_QRTZ_FIRED_TRIGGERS (SCHED_NAME, TRIGGER_NAME, TRIGGER_GROUP);
CREATE INDEX IDX_QRTZ_FT_TG
  ON FME_QRTZ_FIRED_TRIGGERS (SCHED_NAME, TRIGGER_GROUP);

CREATE TABLE fme_node_health (
    node_name text NOT NULL,
    process text NOT NULL,
    modified timestamp,
    expiry_date timestamp,
    timeout_ms integer,
    expiry bigint,
    PRIMARY KEY (node_name, process)
);

-- ---- Apps of 027 (AR apps, automation apps, dynamic parameter configs)
CREATE TABLE fme_app_dynamic_config (app_id uuid PRIMARY KEY REFERENCES fme_app ON DELETE CASCADE, enabled boolean, load_query_parameters boolean,
    load_parameter_defaults boolean, data_source integer, data_source_origin text);
CREATE TABLE fme_ar_app (ar_app_id uuid PRIMARY KEY, name text NOT NULL UNIQUE, description text, repository_name text, workspace_name text,
    service_name text, user_token_id uuid, token text, lastsavedate timestamp, lastsaveuser uuid, require_auth boolean, run_immediately boolean,
    geolocation_enabled boolean, geolocation_parameter text, icon bytea, heading_image bytea, banner_image bytea, footer_image bytea, footer_banner_image bytea);
CREATE TABLE fme_ar_app_param (ar_app_id uuid NOT NULL REFERENCES fme_ar_app ON DELETE CASCADE, name text, value text, show_in_app boolean,
    use_default_value boolean, dynamic_enabled boolean, dynamic_data_source integer, dynamic_data_source_origin text);
CREATE TABLE fme_ar_app_styling (ar_app_id uuid PRIMARY KEY REFERENCES fme_ar_app ON DELETE CASCADE, background_color text, browser_title text, footer_text text);
CREATE TABLE fme_ar_app_dynamic_config (ar_app_id uuid PRIMARY KEY REFERENCES fme_ar_app ON DELETE CASCADE, enabled boolean, load_query_parameters boolean,
    load_parameter_defaults boolean, data_source integer, data_source_origin text);
CREATE TABLE fme_automation_app (automation_app_id uuid PRIMARY KEY, name text NOT NULL UNIQUE, description text, automation_id uuid, user_token_id uuid,
    token text, run_immediately boolean, footer_text text, background_color text, browser_title text, lastsavedate timestamp, lastsaveuser uuid,
    icon bytea, heading_image bytea, banner_image bytea, footer_image bytea, footer_banner_image bytea);
CREATE TABLE fme_automation_app_param (automation_app_id uuid NOT NULL REFERENCES fme_automation_app ON DELETE CASCADE, name text, value text, show_in_app boolean);
CREATE TABLE fme_dependency_ar_app (ar_app_id uuid NOT NULL, type text, dependency text);
CREATE TABLE fme_dependency_automation_app (automation_app_id uuid NOT NULL, type text, dependency text);

-- ---- Project links of 027 (AR apps, automation apps)
CREATE TABLE fme_project_automation_app (project_id uuid NOT NULL REFERENCES fme_project ON DELETE CASCADE, automation_app_id uuid NOT NULL);
CREATE TABLE fme_project_ar_app (project_id uuid NOT NULL REFERENCES fme_project ON DELETE CASCADE, ar_app_id uuid NOT NULL);

-- ---- Workspace JSON parameters, data virtualization links, service JSON properties (database-3)
CREATE TABLE fme_item_json_parameter (item_id bigint NOT NULL REFERENCES fme_item ON DELETE CASCADE, name text, json text,
    is_top_level boolean NOT NULL DEFAULT true);
CREATE TABLE fme_dv_api (id uuid PRIMARY KEY, namespace text NOT NULL UNIQUE, title text, version text, openapi_version text, summary text,
    description text, repository text, queue_id bigint, requireauth boolean NOT NULL DEFAULT false, lastsavedate timestamp, contact_name text,
    contact_url text, contact_email text, routing_version uuid);
CREATE TABLE fme_dv_workspace (api_id uuid NOT NULL REFERENCES fme_dv_api ON DELETE CASCADE,
    item_id bigint NOT NULL REFERENCES fme_item ON DELETE CASCADE, reader_override text, writer_override text);
-- ---- Data virtualization APIs (030 DataVirtualizationManager): tags, schemas, endpoints and their parts; queue_id is a fme_tags id
CREATE TABLE fme_dv_api_user (api_id uuid NOT NULL REFERENCES fme_dv_api ON DELETE CASCADE, useraccount_id uuid NOT NULL);
CREATE TABLE fme_dv_api_role (api_id uuid NOT NULL REFERENCES fme_dv_api ON DELETE CASCADE, role_id uuid NOT NULL);
CREATE TABLE fme_dv_tag (id uuid PRIMARY KEY, api_id uuid NOT NULL REFERENCES fme_dv_api ON DELETE CASCADE, name text, description text);
CREATE TABLE fme_dv_schema (schema_id uuid PRIMARY KEY, api_id uuid NOT NULL REFERENCES fme_dv_api ON DELETE CASCADE, name text, description text);
CREATE TABLE fme_dv_schema_property (id uuid PRIMARY KEY, schema_id uuid NOT NULL REFERENCES fme_dv_schema ON DELETE CASCADE, name text,
    type integer, required boolean, property_order integer);
CREATE TABLE fme_dv_endpoint (id uuid PRIMARY KEY, api_id uuid NOT NULL REFERENCES fme_dv_api ON DELETE CASCADE, path text, operation integer,
    summary text, description text, inheritsecurity boolean, requireauth boolean, allowrequestbody boolean, response_type integer);
CREATE TABLE fme_dv_endpoint_parameter (endpoint_id uuid NOT NULL REFERENCES fme_dv_endpoint ON DELETE CASCADE, name text, location integer,
    type integer, description text, required boolean, parameter_order integer);
CREATE TABLE fme_dv_endpoint_tag (endpoint_id uuid NOT NULL REFERENCES fme_dv_endpoint ON DELETE CASCADE, tag_id uuid NOT NULL);
CREATE TABLE fme_dv_endpoint_user (endpoint_id uuid NOT NULL REFERENCES fme_dv_endpoint ON DELETE CASCADE, useraccount_id uuid NOT NULL);
CREATE TABLE fme_dv_endpoint_role (endpoint_id uuid NOT NULL REFERENCES fme_dv_endpoint ON DELETE CASCADE, role_id uuid NOT NULL);
CREATE TABLE fme_dv_request_body (id uuid PRIMARY KEY, endpoint_id uuid NOT NULL REFERENCES fme_dv_endpoint ON DELETE CASCADE, required boolean,
    description text, content_type integer, use_schema boolean, schema_id uuid);
CREATE TABLE fme_dv_request_body_property (id uuid PRIMARY KEY, request_body_id uuid NOT NULL REFERENCES fme_dv_request_body ON DELETE CASCADE,
    name text, type integer, required boolean, property_order integer);
CREATE TABLE fme_dv_status_code (id uuid PRIMARY KEY, endpoint_id uuid NOT NULL REFERENCES fme_dv_endpoint ON DELETE CASCADE, response_type integer,
    status_code integer, description text, content_type integer, use_schema boolean, schema_id uuid, response_message text);
CREATE TABLE fme_dv_status_code_property (id uuid PRIMARY KEY, status_code_id uuid NOT NULL REFERENCES fme_dv_status_code ON DELETE CASCADE,
    name text, type integer, required boolean, property_order integer);
CREATE TABLE fme_dv_endpoint_workspace (endpoint_id uuid PRIMARY KEY REFERENCES fme_dv_endpoint ON DELETE CASCADE, workspace text,
    workspace_status integer, published boolean, inherit_api_queue boolean, queue_id bigint);
ALTER TABLE fme_service ADD COLUMN json_properties text;
-- job tag type, runtime user and remote engine of insertJob / insertCompletedJob (database-3)
ALTER TABLE fme_jobs ADD COLUMN tag_type integer, ADD COLUMN remote_engine_name text, ADD COLUMN remote_engine_job_log_url text;
ALTER TABLE fme_job_history ADD COLUMN tag_type integer, ADD COLUMN remote_engine_name text, ADD COLUMN remote_engine_job_log_url text;
-- ---- SAML configurations (database-3); column order follows the SAML row that SAMLSecurityManager reads
CREATE TABLE fme_saml_config (config_id uuid PRIMARY KEY, name text, sign_requests boolean NOT NULL DEFAULT false, sp_key bytea,
    sp_certificate bytea, use_metadata_file boolean NOT NULL DEFAULT true, metadata_file bytea, sso_url text, entity_id text,
    idp_certificate bytea, auto_add_new_users boolean NOT NULL DEFAULT true, attr_user_id text, attr_first_name text,
    attr_last_name text, attr_email text, attr_role text, is_enabled boolean NOT NULL DEFAULT false, default_role_id uuid DEFAULT '8ee47b5c-ee0c-4bd3-8f78-cd26e319d038');

-- ---- Remote engines, packages, deployment parameters, automation extras (database-4)
CREATE TABLE fme_remote_engine (remote_engine_id uuid PRIMARY KEY, name text NOT NULL UNIQUE, url text, username text, password text,
    status integer NOT NULL DEFAULT 0, poll_enabled boolean NOT NULL DEFAULT false, sync_enabled boolean NOT NULL DEFAULT false,
    uploaded_config boolean NOT NULL DEFAULT false, uploaded_key boolean NOT NULL DEFAULT false, last_updated timestamp,
    num_standard_engines integer NOT NULL DEFAULT 0, num_dynamic_engines integer NOT NULL DEFAULT 0);
CREATE TABLE fme_remote_engine_proxy (remote_engine_id uuid PRIMARY KEY REFERENCES fme_remote_engine ON DELETE CASCADE, enabled boolean,
    host text, bypass_hosts text, port integer, scheme text, requires_authn boolean, authn_username text, authn_password text, authn_method text);
CREATE TABLE fme_remote_engine_queue (remote_engine_id uuid NOT NULL REFERENCES fme_remote_engine ON DELETE CASCADE,
    tag_id bigint NOT NULL REFERENCES fme_tags ON DELETE CASCADE, PRIMARY KEY (remote_engine_id, tag_id));
CREATE TABLE fme_remote_engine_item (item_id bigint NOT NULL REFERENCES fme_item ON DELETE CASCADE,
    remote_engine_id uuid NOT NULL REFERENCES fme_remote_engine ON DELETE CASCADE, uploaded boolean, last_updated timestamp, PRIMARY KEY (item_id, remote_engine_id));
CREATE TABLE fme_package (package_id bigserial PRIMARY KEY, uid text NOT NULL, publisher_uid text NOT NULL, name text, version text,
    file_path text, size bigint, created timestamp, last_updated timestamp, UNIQUE (uid, publisher_uid));
CREATE TABLE fme_remote_engine_package (package_id bigint NOT NULL REFERENCES fme_package ON DELETE CASCADE,
    remote_engine_id uuid NOT NULL REFERENCES fme_remote_engine ON DELETE CASCADE, uploaded boolean, last_updated timestamp, PRIMARY KEY (package_id, remote_engine_id));
CREATE TABLE fme_remote_engine_named_connection (connection_id bigint NOT NULL,
    remote_engine_id uuid NOT NULL REFERENCES fme_remote_engine ON DELETE CASCADE, uploaded boolean, last_updated timestamp, PRIMARY KEY (connection_id, remote_engine_id));
CREATE TABLE fme_remote_engine_web_service (web_service_name text NOT NULL,
    remote_engine_id uuid NOT NULL REFERENCES fme_remote_engine ON DELETE CASCADE, uploaded boolean, last_updated timestamp, PRIMARY KEY (web_service_name, remote_engine_id));
CREATE TABLE fme_project_package (project_id uuid NOT NULL REFERENCES fme_project ON DELETE CASCADE, package_id bigint NOT NULL REFERENCES fme_package ON DELETE CASCADE);
CREATE TABLE fme_deployment_parameter (deployment_parameter_id bigserial PRIMARY KEY, name text NOT NULL UNIQUE, value text, json text, updated timestamp);
CREATE TABLE fme_project_deployment_parameter (project_id uuid NOT NULL REFERENCES fme_project ON DELETE CASCADE,
    deployment_parameter_id bigint NOT NULL REFERENCES fme_deployment_parameter ON DELETE CASCADE);
CREATE TABLE fme_automation_manual_parameter (automation_id uuid NOT NULL REFERENCES fme_automation ON DELETE CASCADE, name text, position integer, json text);
CREATE TABLE fme_automation_log_stats (automation_id uuid PRIMARY KEY REFERENCES fme_automation ON DELETE CASCADE, stats_date timestamp);
CREATE TABLE fme_automation_event_count (automation_id uuid NOT NULL REFERENCES fme_automation ON DELETE CASCADE, topic_name text, node_id uuid, port_id uuid,
    event_count integer NOT NULL DEFAULT 0);
CREATE TABLE fme_automation_status (request_id uuid PRIMARY KEY, status text);
ALTER TABLE fme_automation ADD COLUMN logging_mode integer;

-- ---- Named connections (named-connections helper): connections, web services and database types of 037 and fmewebservices.
-- key_values and properties hold a connection's value map and its kind's fields, each encoded as FMENamedConnection.mapToBase64EncodedString.
CREATE TABLE fme_named_connection (connection_id bigserial PRIMARY KEY, name text NOT NULL UNIQUE, owner_name text, service text NOT NULL,
    connection_type text NOT NULL, nonce text, key_values text, properties text);
CREATE TABLE fme_web_service (name text PRIMARY KEY, service_type text NOT NULL, definition text NOT NULL);
CREATE TABLE fme_web_service_parameter (web_service_name text NOT NULL REFERENCES fme_web_service ON DELETE CASCADE ON UPDATE CASCADE,
    name text NOT NULL, order_id integer NOT NULL, json_format text, PRIMARY KEY (web_service_name, name));
CREATE TABLE fme_database_type (name text PRIMARY KEY, installed boolean NOT NULL DEFAULT false);
CREATE TABLE fme_database_type_parameter (database_type text NOT NULL REFERENCES fme_database_type ON DELETE CASCADE,
    name text NOT NULL, order_id integer NOT NULL, json_format text, PRIMARY KEY (database_type, name));

-- ---- Configuration process (config helper): the id sent with usage statistics (a single row).
CREATE TABLE fme_usage_statistics (usage_statistics_id uuid PRIMARY KEY);
-- ---- Migration imports and the items a preview or import records (config-b)
CREATE TABLE fme_import (job_id bigint PRIMARY KEY REFERENCES fme_migration_job ON DELETE CASCADE, status integer,
    date_created timestamp, date_finished timestamp, resource text, path text, primary_project text);
CREATE TABLE fme_import_item (job_id bigint NOT NULL REFERENCES fme_import ON DELETE CASCADE, item_id text NOT NULL,
    name text, type integer NOT NULL, owner_id uuid, owner text, owner_status integer, original_owner text,
    selected boolean NOT NULL DEFAULT true, item_exists boolean NOT NULL DEFAULT false, preview_action integer,
    action integer, source integer, PRIMARY KEY (job_id, type, item_id));

-- ---- Rows a fresh install starts with (fme_config, fme_config_prop)
-- enc_change_in_prog gets no row: its presence marks an encryption change in progress.
INSERT INTO fme_config (key, value) VALUES ('enc_key_checksum', ''), ('license_payg_clientid', ''), ('license_payg_init', 'NO'),
    ('license_payg_is_enabled', 'false'), ('license_payg_lastlowcreditnotification', '0'), ('license_payg_status', ''),
    ('license_refresh_status', ''), ('license_request_status', ''), ('pause_queue_incoming', 'NO'), ('pause_queue_outgoing', 'NO'),
    ('post_install_init', 'NO'), ('subscribers_enabled', 'YES'), ('transmission_key_checksum', '');
INSERT INTO fme_config_prop (key, value) VALUES ('ALLOW_ONLY_ONE_WEB_SESSION', 'false'), ('DATA_COLLECTION_ENABLED', 'false'),
    ('DAYS_UNTIL_PASSWORD_EXPIRATION', '90'), ('ENGINES_MAXJOBRETRIES', '0'), ('ENGINES_MAXNUMQUEUES', '-1'),
    ('NUM_PASSWORDS_INELIGIBLE_FOR_REUSE', '1'), ('PASSWORD_EXPIRATION_ENABLED', 'false'), ('PASSWORD_RESTRICTION_ENABLED', 'NO'),
    ('PASSWORD_REUSE_CHECK_ENABLED', 'false'), ('PASSWORD_RULE_CAN_CONTAIN_USERNAME', 'YES'), ('PASSWORD_RULE_LOWERCASE', 'NO'),
    ('PASSWORD_RULE_MIN_LENGTH', '8'), ('PASSWORD_RULE_SPECIAL_CHARACTER_OR_NUMBER', 'NO'), ('PASSWORD_RULE_UPPERCASE', 'NO'),
    ('PROXY_AUTHENTICATION_METHOD', ''), ('PROXY_AUTHENTICATION_PASSWORD', ''), ('PROXY_AUTHENTICATION_USERNAME', ''),
    ('PROXY_BYPASS_HOSTS', ''), ('PROXY_HOST', ''), ('PROXY_IS_ENABLED', 'false'), ('PROXY_PORT', ''),
    ('PROXY_REQUIRES_AUTHENTICATION', 'false'), ('PROXY_SCHEME', '');
-- The cleanup settings' one row, as ICleanupConfigConstants.defaultCleanupConfig (updateCleanupConfig only updates it).
INSERT INTO fme_cleanup_config VALUES (300, 86400, '', 20, 20, 'AND', '', 10, 10, 'AND');

-- ---- Security model a fresh install starts with
-- Categories and permissions the code names (IFMESecurityConstants); type 2 = category permission, 1 = resource
-- permission (SecurityManager.getPermissionType). The actions (request types) each permission allows come from
-- config/installer.json (CONFIGURATION_INSTALLER_PATH), which the configuration process's install request reads.
CREATE TEMP TABLE seed_permission (category text, name text, type bigint);
INSERT INTO seed_permission (category, name, type) VALUES
    ('Repositories', 'ACCESS_REPOSITORIES', 2), ('Repositories', 'CREATE_REPOSITORIES', 2), ('Repositories', 'REPOSITORY_READ', 1),
    ('Repositories', 'REPOSITORY_WRITE', 1), ('Repositories', 'REPOSITORY_EXECUTE', 1), ('Repositories', 'REPOSITORY_DOWNLOAD', 1),
    ('Repositories', 'REPOSITORY_DELETE', 1),
    ('Services', 'ACCESS_SERVICES', 2), ('Services', 'ADMIN_SERVICES', 2), ('Services', 'SERVER_ALL', 1),
    ('Topics', 'ACCESS_TOPICS', 2), ('Topics', 'CREATE_TOPICS', 2), ('Topics', 'TOPIC_READ', 1), ('Topics', 'TOPIC_WRITE', 1),
    ('Topics', 'TOPIC_REMOVE', 1), ('Topics', 'TOPIC_PUBLISH', 1),
    ('Subscriptions', 'ACCESS_SUBSCRIPTIONS', 2), ('Subscriptions', 'CREATE_SUBSCRIPTIONS', 2), ('Subscriptions', 'SUBSCRIPTION_READ', 1),
    ('Subscriptions', 'SUBSCRIPTION_WRITE', 1), ('Subscriptions', 'SUBSCRIPTION_REMOVE', 1),
    ('Publications', 'ACCESS_PUBLICATIONS', 2), ('Publications', 'CREATE_PUBLICATIONS', 2), ('Publications', 'PUBLICATION_READ', 1),
    ('Publications', 'PUBLICATION_WRITE', 1), ('Publications', 'PUBLICATION_REMOVE', 1),
    ('Jobs', 'ACCESS_JOBS', 2), ('Jobs', 'ADMIN_JOBS', 2),
    ('Schedules', 'ACCESS_SCHEDULES', 2), ('Schedules', 'CREATE_SCHEDULES', 2), ('Schedules', 'SCHEDULES_ALL', 1),
    ('Security', 'ADMIN_SECURITY', 2),
    ('SharedResources', 'ACCESS_SHAREDRESOURCES', 2), ('SharedResources', 'CREATE_SHAREDRESOURCES', 2),
    ('SharedResources', 'SHAREDRESOURCE_READ', 1), ('SharedResources', 'SHAREDRESOURCE_DOWNLOAD', 1),
    ('SharedResources', 'SHAREDRESOURCE_WRITE', 1), ('SharedResources', 'SHAREDRESOURCE_UPLOAD', 1),
    ('SharedResources', 'SHAREDRESOURCE_DELETE', 1),
    ('NamedConnections', 'ACCESS_NAMEDCONNECTIONS', 2), ('NamedConnections', 'CREATE_NAMEDCONNECTIONS', 2),
    ('NamedConnections', 'ADMIN_NAMEDCONNECTIONS', 2), ('NamedConnections', 'NAMEDCONNECTIONS_ALL', 1),
    ('Cleanup', 'ADMIN_CLEANUP', 2),
    ('Projects', 'ACCESS_PROJECTS', 2), ('Projects', 'CREATE_PROJECTS', 2), ('Projects', 'PROJECTS_READ', 1),
    ('Projects', 'PROJECTS_WRITE', 1), ('Projects', 'PROJECTS_DELETE', 1),
    ('Engines', 'ADMIN_ENGINES', 2),
    ('Metrics', 'ACCESS_METRICS', 2),
    ('VersionControl', 'ACCESS_VERSIONCONTROL', 2), ('VersionControl', 'ADMIN_VERSIONCONTROL', 2),
    ('Automations', 'ACCESS_AUTOMATIONS', 2), ('Automations', 'CREATE_AUTOMATIONS', 2), ('Automations', 'AUTOMATIONS_READ', 1),
    ('Automations', 'AUTOMATIONS_WRITE', 1), ('Automations', 'AUTOMATIONS_EXECUTE', 1), ('Automations', 'AUTOMATIONS_EXECUTEAPP', 1),
    ('Automations', 'AUTOMATIONS_EXECUTEWEBHOOK', 1),
    ('SystemEvents', 'ADMIN_SYSTEMEVENTS', 2),
    ('ServerApps', 'CREATE_APPS', 2), ('ServerApps', 'APPS_RUN', 1), ('ServerApps', 'APPS_READ', 1), ('ServerApps', 'APPS_WRITE', 1),
    ('ServerARApps', 'CREATE_APP_AR', 2), ('ServerARApps', 'APP_AR_RUN', 1), ('ServerARApps', 'APP_AR_READ', 1),
    ('ServerARApps', 'APP_AR_WRITE', 1),
    ('ServerAppSuites', 'CREATE_APP_SUITES', 2), ('ServerAppSuites', 'APP_SUITES_RUN', 1), ('ServerAppSuites', 'APP_SUITES_READ', 1),
    ('ServerAppSuites', 'APP_SUITES_WRITE', 1),
    ('ServerAutomationApps', 'ACCESS_APP_AUTOMATIONS', 2), ('ServerAutomationApps', 'CREATE_APP_AUTOMATIONS', 2),
    ('ServerAutomationApps', 'APP_AUTOMATIONS_READ', 1), ('ServerAutomationApps', 'APP_AUTOMATIONS_WRITE', 1),
    ('ServerAutomationApps', 'APP_AUTOMATIONS_RUN', 1),
    ('BroadcastMessages', 'ADMIN_BROADCASTMESSAGES', 2),
    ('ClientLicensing', 'ACCESS_CLIENTLICENSING', 2), ('ClientLicensing', 'ADMIN_CLIENTLICENSING', 2),
    ('Streams', 'ACCESS_STREAMS', 2), ('Streams', 'CREATE_STREAMS', 2), ('Streams', 'STREAMS_READ', 1), ('Streams', 'STREAMS_WRITE', 1),
    ('SecurityConfig', 'ADMIN_SECURITYCONFIG', 2),
    ('NetworkConfig', 'ADMIN_NETWORKCONFIG', 2),
    ('ConfigurationControl', 'ADMIN_CONFIGCONTROL', 2),
    ('DeploymentParameters', 'ACCESS_DEPLOYMENT_PARAMETERS', 2), ('DeploymentParameters', 'CREATE_DEPLOYMENT_PARAMETERS', 2),
    ('DeploymentParameters', 'DEPLOYMENT_PARAMETER_READ', 1), ('DeploymentParameters', 'DEPLOYMENT_PARAMETER_WRITE', 1),
    ('DeploymentParameters', 'DEPLOYMENT_PARAMETER_DELETE', 1),
    ('Packages', 'ACCESS_PACKAGES', 2), ('Packages', 'UPLOAD_PACKAGES', 2),
    ('DataVirtualization', 'ACCESS_DATA_VIRTUALIZATION_APIS', 2), ('DataVirtualization', 'CREATE_DATA_VIRTUALIZATION_APIS', 2),
    ('DataVirtualization', 'DATA_VIRTUALIZATION_API_READ', 1), ('DataVirtualization', 'DATA_VIRTUALIZATION_API_WRITE', 1);
INSERT INTO fme_category (name, displayname) SELECT DISTINCT category, category FROM seed_permission ORDER BY category;
-- The shared resource the data upload service keeps uploads in (DIR relative to the processes' working directory).
INSERT INTO fme_shared_resource_type (name) VALUES ('FILE'), ('NETWORK');
INSERT INTO fme_shared_resource (sharedrestype_id, name, display_name, is_migratable, is_updatable)
    SELECT sharedrestype_id, 'FME_SHAREDRESOURCE_TEMP', 'Temp', false, true FROM fme_shared_resource_type WHERE name = 'FILE';
INSERT INTO fme_shared_resource_prop (sharedres_id, category, name, value)
    SELECT sharedres_id, 'KEYWORDS', 'DIR', 'run/resources/temp' FROM fme_shared_resource WHERE name = 'FME_SHAREDRESOURCE_TEMP';
-- Its app resource, owned by admin: the shared resources list joins its owner there.
INSERT INTO fme_appresource (name, displayname, category_id, owner_id)
    SELECT 'FME_SHAREDRESOURCE_TEMP', 'Temp', category_id, 'a8a02c3a-2129-4153-9bef-5ca509aa167f' FROM fme_category WHERE name = 'SharedResources';
-- The web socket settings that CONFIG_MNG reads and updates (the websocket process's WEBSOCKET_REQUEST_PORT).
INSERT INTO fme_config_prop (key, value) VALUES ('WEB_SOCKET_SERVER_NAME', 'localhost'), ('WEB_SOCKET_SERVER_PORT', '7078'),
    ('WEB_SOCKET_SUBSCRIPTION_CONNECTION_URL', 'ws://localhost:7078');
-- The system e-mail subscription (IFMEServerInternalConstants.kSystemEmailSubscription) on the Email subscriber; its SMTP
-- settings are set through CONFIG_MNG. It takes kSystemEmailTopic, where the password reset and system events publish the
-- e-mail's recipients, subject and email.body, which its template makes the body.
INSERT INTO fme_subscriber (name, displayname) VALUES ('Email', 'Email');
INSERT INTO fme_subscription (subscriber_id, name) SELECT subscriber_id, 'systemSubscription.SystemEmail' FROM fme_subscriber WHERE name = 'Email';
INSERT INTO fme_topic (name, description) VALUES ('systemTopic.SystemEmail', 'System e-mail');
INSERT INTO fme_subscription_topic (subscription_id, topic_id, type) SELECT s.subscription_id, t.topic_id, 0
    FROM fme_subscription s, fme_topic t WHERE s.name = 'systemSubscription.SystemEmail' AND t.name = 'systemTopic.SystemEmail';
INSERT INTO fme_subscription_prop (subscription_id, category, name, value) SELECT subscription_id, 'FMESUBSCRIBERDATA', 'EMAIL_TEMPLATE',
    '{email.body}' FROM fme_subscription WHERE name = 'systemSubscription.SystemEmail';
-- The default deployment the node agent registers nodes in.
INSERT INTO fme_deployment (name, description) VALUES ('Default', 'Default deployment');
-- The job router's default tag (FMEServerJobRouter: "Default", priority 6); the post-install step adds its statistics row
INSERT INTO fme_tags (name, description, priority, is_default, type) VALUES ('Default', 'Default tag', 6, true, 0);
-- Components has no permissions; it holds the application resources of the web UI's seccomponents store.
INSERT INTO fme_category (name, displayname) VALUES ('Components', 'Components');
INSERT INTO fme_permission (name, displayname, type) SELECT name, name, type FROM seed_permission;
INSERT INTO fme_category_permission (category_id, permission_id) SELECT c.category_id, p.permission_id
    FROM seed_permission s JOIN fme_category c ON c.name = s.category JOIN fme_permission p ON p.name = s.name;
-- fmesuperuser keeps its fixed id (IFMEInternalSecurityConstants.kFMESuperUserRoleID) and, as addCategory grants it,
-- every category permission. The admin account (password admin) has its own role user:admin under its own id,
-- as SecurityManager.createDefaultUserRole makes it; hash and salt (column uid) are FMEUserPasswordEncryption v2.
INSERT INTO fme_userrole (role_id, name, internal, type) VALUES ('726342dd-cd4d-4f77-b0a1-dca73cde19a7', 'fmesuperuser', false, 0),
    ('a8a02c3a-2129-4153-9bef-5ca509aa167f', 'user:admin', false, 0);
INSERT INTO fme_category_role (category_id, role_id, permission_id) SELECT c.category_id, '726342dd-cd4d-4f77-b0a1-dca73cde19a7', p.permission_id
    FROM seed_permission s JOIN fme_category c ON c.name = s.category JOIN fme_permission p ON p.name = s.name WHERE s.type = 2;
DROP TABLE seed_permission;
INSERT INTO fme_useraccount (useraccount_id, name, password, uid, version, fullname, email, isenabled, issharingenabled,
    passwordmodifieddate, ispasswordchangeneeded, type) VALUES ('a8a02c3a-2129-4153-9bef-5ca509aa167f', 'admin',
    '2adf369c08d9304358781fc710bcc5ae9746b1d6ff77a25cdcff7c3292068968', 'J+wFlwE7/RzBahHIjNac5aRgidAYC+M8IZqOHY4GUd0=', 2,
    'admin', '', true, false, now(), false, 0);
INSERT INTO fme_useraccount_role (useraccount_id, role_id) VALUES ('a8a02c3a-2129-4153-9bef-5ca509aa167f', 'a8a02c3a-2129-4153-9bef-5ca509aa167f'),
    ('a8a02c3a-2129-4153-9bef-5ca509aa167f', '726342dd-cd4d-4f77-b0a1-dca73cde19a7');
INSERT INTO fme_password_history (useraccount_id, hash, salt, version, createddate) VALUES ('a8a02c3a-2129-4153-9bef-5ca509aa167f',
    '2adf369c08d9304358781fc710bcc5ae9746b1d6ff77a25cdcff7c3292068968', 'J+wFlwE7/RzBahHIjNac5aRgidAYC+M8IZqOHY4GUd0=', 2, now());
