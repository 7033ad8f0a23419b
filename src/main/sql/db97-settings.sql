-- Settings, feedback, web sync and favourites sync (issue 8).
-- GeneralFlags gains SyncEnabled 128 (config/FeatureFlags): the web-sync and Facebook rows of the
-- settings screen.
UPDATE Settings SET Value = (Value | 128) WHERE Name = 'GeneralFlags';

-- The feedback form and the web-sync API: fixed addresses in the code, pointed at this machine
-- (stubs/server/FeedbackFormServer, stubs/server/WebSyncServer).
INSERT INTO Settings (Name, Type, Value) VALUES ('FeedbackFormURL', 1, 'http://127.0.0.1:8181/formResponse?formkey=summerjam');
INSERT INTO Settings (Name, Type, Value) VALUES ('WebSyncAPIURL', 1, 'http://127.0.0.1:8182/');
INSERT INTO Settings (Name, Type, Value) VALUES ('TermsOfUseURL', 1, 'http://127.0.0.1:8097/settings/terms.html');
INSERT INTO Settings (Name, Type, Value) VALUES ('PrivacyPolicyURL', 1, 'http://127.0.0.1:8097/settings/privacy.html');
INSERT INTO Settings (Name, Type, Value) VALUES ('EventWebSite', 1, 'http://127.0.0.1:8097/');

-- The selected section tab of the settings screen's slider bar stands out from the others.
INSERT INTO Settings (Name, Type, Value) VALUES ('ButtonTextSelectedColor', 1, 'FFFFC107');

-- Push: the app's Urban Airship keys (the stand-in in stubs/com/urbanairship), so the start takes
-- off and registers the instance, and the settings screen's Alert Preferences have push settings.
INSERT INTO Settings (Name, Type, Value) VALUES ('UrbanAirshipKey', 1, 'summerjam-app-key');
INSERT INTO Settings (Name, Type, Value) VALUES ('UrbanAirshipSecret', 1, 'summerjam-app-secret');

-- The instance's web-sync API key (SettingsActivity stores it as DoStuffAPIKey).
UPDATE Instances SET CustomAtt1 = 'summerjam97' WHERE _id = 1;

-- Favourites sync (ActivityNavigator type 119, SyncActivity).
INSERT INTO MenuItems (InstanceID, ParentMenuItemID, Type, Name, Custom, Image, Active, SortID)
	VALUES (0, 0, 119, 'Sync Favorites', '', 'menu_sync.png', 1, 23);
